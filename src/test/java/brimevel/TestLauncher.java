package brimevel;

/**
 * Starts the program by hand behind the licence, on the local MariaDB of TestDatabase: run it
 * with `mvn -B -q test-compile exec:java -Dexec.mainClass=brimevel.TestLauncher
 * -Dexec.classpathScope=test` (under a display).
 */
public final class TestLauncher {

  private TestLauncher() {
  }

  public static void main(String[] args) throws Exception {
    TestStart.behindLicence();
    TestStart.initStarBusiness();
  }
}
