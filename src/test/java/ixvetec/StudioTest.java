/*
 * Calls the entry point with no arguments, waits for a showing frame whose title starts with the
 * Studio prefix, then disposes it; the test is skipped when there is no display.
 */
package ixvetec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/* The start with no arguments opens the Studio window (CI runs the tests under Xvfb). */
class StudioTest {
  @Test
  void mainOpensTheStudioWindow() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    Main.main(new String[0]);
    Frame studio = null;
    // Up to 200 checks, 50 ms apart (about ten seconds); the sleep runs in the update clause, so
    // it follows each miss.
    for (int i = 0; i < 200 && studio == null; i++, Thread.sleep(50))
      studio = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && f.getTitle().startsWith("IXVETEC Studio")).findFirst().orElse(null);
    assertTrue(studio != null, "Studio window showing");
    studio.dispose();
  }
}
