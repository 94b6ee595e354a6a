package brimevel;

/**
 * Settings of the operating system user, kept by SBSesion in Settings/Users/userconfig.xml when
 * the Users folder exists. XStream writes and reads the fields by name; the program keeps none
 * yet, so the file only marks that the user has been set up.
 */
public class UserSettings {
}
