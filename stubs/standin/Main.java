// Stand-in for the Velocity proxy program: loads the plugins on the class path, then reads console lines.
package standin;

import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import java.io.*;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import org.slf4j.*;

public final class Main {

  public static void main(String[] args) throws Exception {
    // Maven's -q would turn it down to errors.
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
    ProxyServer proxy = start(Path.of("plugins"), args.length == 0 ? new String[] { "lobby" } : args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;) {
      try {
        if (!line.isBlank()) proxy.line(line.strip());
      } catch (RuntimeException e) {
        System.out.println("[console] " + e);
      }
    }
    proxy.getEventManager().fire(new ProxyShutdownEvent());
  }

  public static ProxyServer start(Path pluginsDir, String... servers) throws Exception {
    ProxyServer proxy = new ProxyServer(servers);
    ClassLoader loader = Main.class.getClassLoader();
    // Reads every velocity-plugin.json on the class path in the order the loader lists them and
    // ignores declared dependencies; Velocity loads jars from the plugins folder and orders
    // plugins by dependency.
    for (URL url : Collections.list(loader.getResources("velocity-plugin.json"))) {
      var json = JsonParser.parseReader(new InputStreamReader(url.openStream())).getAsJsonObject();
      String id = json.get("id").getAsString();
      Object plugin = Guice.createInjector(b -> {
        b.bind(ProxyServer.class).toInstance(proxy);
        b.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
        b.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDir.resolve(id));
      }).getInstance(loader.loadClass(json.get("main").getAsString()));
      proxy.getEventManager().register(plugin, plugin);
    }
    proxy.getEventManager().fire(new ProxyInitializeEvent());
    return proxy;
  }
}
