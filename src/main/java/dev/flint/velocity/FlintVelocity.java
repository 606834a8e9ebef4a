/*
 * Connects the Flint engine to a Velocity proxy. The first init handler builds the platform and
 * engine, links each to the other, registers types, the plugin channel and the admin command. A
 * second handler on the same event, ordered last, starts the engine and logs its report. Plugin
 * messages and backend connections go to the platform's network once it exists, and shutdown stops
 * the engine if one was created.
 */
package dev.flint.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.flint.engine.Admin;
import dev.flint.engine.Flint;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

/** The Velocity plugin. The interpreter is held per instance, created on proxy initialisation. */
public final class FlintVelocity {

  /**
   * Package-private so VelocityPlatform and VelocityNetwork can read the proxy, logger and data
   * directory through their plugin reference.
   */
  final ProxyServer proxy;
  final Logger logger;
  final Path dataDir;
  /**
   * Both stay null until onInit runs; the null checks in the later handlers rely on that.
   */
  private VelocityPlatform platform;
  private Flint engine;

  @Inject
  public FlintVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
    this.proxy = proxy;
    this.logger = logger;
    this.dataDir = dataDir;
  }

  /**
   * onReady subscribes to this same event with LAST order, so this setup runs before the engine is
   * started.
   */
  @Subscribe(order = PostOrder.FIRST)
  public void onInit(final ProxyInitializeEvent event) {
    platform = new VelocityPlatform(this);
    engine = new Flint(platform);
    // The platform's listeners and commands call back through this field, so it must be set before
    // start.
    platform.engine = engine;
    VelocityTypes.register(engine, proxy);
    // Must exist before anything can send on it.
    proxy.getChannelRegistrar().register(platform.network.id);
    CommandMeta meta = proxy.getCommandManager().metaBuilder("flintv").aliases("vflint").plugin(this).build();
    proxy.getCommandManager().register(meta, new SimpleCommand() {
      @Override public void execute(Invocation inv) {
        // Each returned line is MiniMessage markup; the boolean tells Admin whether the sender is
        // a player rather than the console.
        for (String line : Admin.run(engine, inv.alias(), inv.arguments(), inv.source() instanceof Player)) inv.source().sendMessage(MiniMessage.miniMessage().deserialize(line));
      }
      @Override public List<String> suggest(Invocation inv) { return Admin.complete(engine, inv.arguments()); }
      @Override public boolean hasPermission(Invocation inv) { return inv.source().hasPermission("flint.admin"); }
    });
  }

  @Subscribe(order = PostOrder.LAST)
  public void onReady(final ProxyInitializeEvent event) {
    Flint.Report report = engine.start();
    for (String line : Admin.report(report)) {
      // Console output gets plain text, and escaped brackets are restored: "<red>bad \<tag>"
      // becomes "bad <tag>" and is logged as an error.
      String plain = MiniMessage.miniMessage().stripTags(line).replace("\\<", "<");
      if (line.startsWith("<red>")) logger.error(plain);
      else logger.info(plain);
    }
    if (!engine.addons().addons().isEmpty()) logger.info("Addons: " + String.join(", ", engine.addons().addons()));
  }

  @Subscribe
  public void onShutdown(final ProxyShutdownEvent event) {
    // Null when initialisation never ran, so there is nothing to shut down.
    if (engine != null) engine.shutdown();
  }

  /** Only the Flint channel is ours to keep; everything else is left for Velocity to forward as usual. */
  @Subscribe
  public void onPluginMessage(final PluginMessageEvent event) {
    if (platform != null) platform.network.receive(event);
  }

  /** A player reached a backend server: greet that server, and replay anything queued for it. */
  @Subscribe
  public void onServerConnected(final ServerPostConnectEvent event) {
    if (platform != null) platform.network.hello(event.getPlayer());
  }
}
