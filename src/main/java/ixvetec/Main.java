/*
 * Starts the tool either as a one-shot command-line converter or as the Swing studio window, and
 * finds the install directory for other code. With --convert it converts, chooses the exporter
 * from the output extension and exits; otherwise it builds the window on the event thread.
 */
package ixvetec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Main {
  /**
   * Starts at the directory holding the running jar or class folder and walks upward to the first
   * directory containing both tools and src. If none has both, that starting directory is
   * returned; any failure gives the working directory.
   */
  public static Path home() {
    try {
      Path parent = Paths.get(Main.class.getProtectionDomain()
          .getCodeSource().getLocation().toURI()).toAbsolutePath()
          .getParent();
      for (Path path = parent; path != null; path = path.getParent()) {
        if (Files.isDirectory(path.resolve("tools")) && Files.isDirectory(
            path.resolve("src"))) return path;
      }
      return parent;
    } catch (Exception error) {
      return Paths.get(".").toAbsolutePath();
    }
  }

  public static void main(String[] arguments) throws Exception {
    if (arguments.length > 0 && "--convert".equals(arguments[0])) {
      if (arguments.length < 3) throw new IllegalArgumentException(
          "--convert input.sid output.dsk|cpr [subtune=1] [seconds=600] "
          + "[SID-like|SID Expressive|SID Noise Gate|Original|Metal]");
      // Defaults are subtune 1, 600 seconds and the Original profile.
      Conversion.Result result = Conversion.convert(Paths.get(arguments[1]),
          arguments.length > 3 ? Integer.parseInt(arguments[3]) : 1,
          arguments.length > 4 ? Integer.parseInt(arguments[4]) : 600,
          arguments.length > 5 ? arguments[5] : "Original", System.out::println,
          percent -> { });
      // Matching ignores case: .cpr makes a cartridge, .dsk a disc image, and anything else is
      // treated as a folder for exportFiles.
      boolean cartridge = arguments[2].toLowerCase().endsWith(".cpr");
      if (cartridge || arguments[2].toLowerCase().endsWith(".dsk")) {
        Exporter.export(result, Paths.get(arguments[2]), cartridge, null,
            System.out::println);
      } else Exporter.exportFiles(result, Paths.get(arguments[2]), System.out::println);
      // Exiting here means the window code below never runs in convert mode.
      System.exit(0);
    }
    SwingUtilities.invokeLater(() -> {
      try {
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        Studio.theme();
        new Studio().setVisible(true);
      } catch (Exception error) {
        error.printStackTrace();
        JOptionPane.showMessageDialog(null, error.toString());
      }
    });
  }
}
