/*
 * Stand-in for the web shop server of the setting serveremoto ("host, service, shop code"),
 * which cannot be had here. Written from the program's own client of it, brimevel.utl.WebServiceSB
 * (which sends) and brimevel.utl.WebServiceData (which reads), on the JDK's HTTP server, bound to
 * 127.0.0.1.
 */
package standin.tienda;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.fel.FelServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The web shop service. It answers at http://127.0.0.1:PORT/SERVICE/RUTA, whatever the service
 * name (the second part of serveremoto), and keeps everything per shop code (the parameter or
 * field "codigo", the third part of serveremoto) in a store folder of plain JSON files, one folder
 * per shop:
 * <ul>
 * <li>POST productos, clientes, inventario: the body {"codigo": shop, "RUTA": [rows]} replaces
 * the shop's RUTA.json with those rows (what the program uploads).</li>
 * <li>GET clientes?estado=N&amp;codigo=shop: the web shop's clients of the shop whose "estado"
 * is N, from clientesweb.json: [{"nit", "nombre", "direccion", "estado"}].</li>
 * <li>GET egreso?documento=D&amp;numero=N&amp;codigo=shop: the first dispatch made to the shop
 * with that document description and number, from egresos.json: [{"documento", "numero",
 * "fecha" ("yyyy-MM-dd HH:mm:ss"), "observaciones", "detalleList": [{"orden", "idproducto",
 * "cantidad", "precio", "descuento", "costo", "observaciones"}]}]; 404 when none matches.</li>
 * </ul>
 * clientesweb.json and egresos.json reach the store other than by upload (the web shop, other
 * shops): a user or a test writes them. Start: TiendaServer [port [store folder]], by default
 * 8095 and the folder "tienda".
 */
public class TiendaServer {

  private final HttpServer server;
  private final Path store;
  private final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

  public TiendaServer(int port, Path store) throws IOException {
    this.store = store;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::atender);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
    Path store = Paths.get(args.length > 1 ? args[1] : "tienda");
    TiendaServer tienda = new TiendaServer(port, store);
    tienda.start();
    System.out.println("Tienda en http://127.0.0.1:" + tienda.getPort() + "/, datos en " + store.toAbsolutePath());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void atender(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String ruta = path.substring(path.lastIndexOf('/') + 1);
      String metodo = exchange.getRequestMethod();
      if (metodo.equals("POST") && (ruta.equals("productos") || ruta.equals("clientes") || ruta.equals("inventario"))) {
        recibir(exchange, ruta);
      } else if (metodo.equals("GET") && ruta.equals("clientes")) {
        enviarClientes(exchange);
      } else if (metodo.equals("GET") && ruta.equals("egreso")) {
        enviarEgreso(exchange);
      } else {
        responder(exchange, 404, "No existe " + metodo + " " + path);
      }
    } catch (IOException | RuntimeException ex) {
      responder(exchange, 500, ex.toString());
    } finally {
      exchange.close();
    }
  }

  /** An upload: the shop's list of that name is replaced with the rows received. */
  private void recibir(HttpExchange exchange, String ruta) throws IOException {
    JsonObject json;
    try {
      json = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (JsonParseException | IllegalStateException ex) {
      responder(exchange, 400, "JSON no válido: " + ex.getMessage());
      return;
    }
    Path tienda = getTienda(json.has("codigo") && !json.get("codigo").isJsonNull() ? json.get("codigo").getAsString() : null);
    if (tienda == null || !json.has(ruta) || !json.get(ruta).isJsonArray()) {
      responder(exchange, 400, "Se esperaba {\"codigo\": tienda, \"" + ruta + "\": [...]}");
      return;
    }
    JsonArray filas = json.getAsJsonArray(ruta);
    Files.createDirectories(tienda);
    Files.writeString(tienda.resolve(ruta + ".json"), gson.toJson(filas), StandardCharsets.UTF_8);
    JsonObject respuesta = new JsonObject();
    respuesta.addProperty("recibidos", filas.size());
    responder(exchange, 200, gson.toJson(respuesta));
  }

  /** The web shop's clients of the shop in the requested state. */
  private void enviarClientes(HttpExchange exchange) throws IOException {
    Map<String, String> parametros = FelServer.getParametros(exchange.getRequestURI().getRawQuery());
    Path tienda = getTienda(parametros.get("codigo"));
    if (tienda == null || parametros.get("estado") == null) {
      responder(exchange, 400, "Se esperaban los parámetros estado y codigo");
      return;
    }
    JsonArray clientes = new JsonArray();
    for (JsonElement cliente : leer(tienda.resolve("clientesweb.json"))) {
      JsonElement estado = cliente.getAsJsonObject().get("estado");
      if (estado != null && !estado.isJsonNull() && estado.getAsString().equals(parametros.get("estado"))) {
        clientes.add(cliente);
      }
    }
    responder(exchange, 200, gson.toJson(clientes));
  }

  /** The dispatch to the shop with the requested document and number; 404 when none. */
  private void enviarEgreso(HttpExchange exchange) throws IOException {
    Map<String, String> parametros = FelServer.getParametros(exchange.getRequestURI().getRawQuery());
    Path tienda = getTienda(parametros.get("codigo"));
    if (tienda == null || parametros.get("documento") == null || parametros.get("numero") == null) {
      responder(exchange, 400, "Se esperaban los parámetros documento, numero y codigo");
      return;
    }
    for (JsonElement egreso : leer(tienda.resolve("egresos.json"))) {
      JsonObject json = egreso.getAsJsonObject();
      if (parametros.get("documento").equals(json.get("documento").getAsString())
          && Long.parseLong(parametros.get("numero")) == json.get("numero").getAsLong()) {
        responder(exchange, 200, gson.toJson(json));
        return;
      }
    }
    responder(exchange, 404, "No hay " + parametros.get("documento") + " No. " + parametros.get("numero"));
  }

  /** The shop's folder in the store; null for a missing code or one that is no plain name. */
  private Path getTienda(String codigo) {
    if (codigo == null || !codigo.matches("[A-Za-z0-9_-]+")) {
      return null;
    }
    return store.resolve(codigo);
  }

  /** The rows of a store file; none when it does not exist. */
  private JsonArray leer(Path archivo) throws IOException {
    if (!Files.exists(archivo)) {
      return new JsonArray();
    }
    return JsonParser.parseString(Files.readString(archivo, StandardCharsets.UTF_8)).getAsJsonArray();
  }

  private static void responder(HttpExchange exchange, int codigo, String texto) throws IOException {
    byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", codigo == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(codigo, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
