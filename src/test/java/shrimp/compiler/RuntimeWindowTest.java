/*
 * Checks that `draw` statements paint into a Swing window, by reading screen pixels with `Robot`
 * at points inside and just outside each shape. It then checks that a held W key is reported by
 * `key.W` in a later run.
 */
package shrimp.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display: under CI it runs inside Xvfb.
 */
class RuntimeWindowTest {
    @TempDir
    Path dir;

    @Test
    void drawPaintsTheWindowAndKeysReachTheProgram() throws Throwable {
        String file = MainTest.write(dir, "picture", """
                colony Picture {
                    wave() {
                        draw rect(100, 50, 200, 100, "red");
                        draw circle(500, 300, 80, "Blue");
                    }
                }
                """);
        // Drawing prints nothing, and the window stays open after the run returns.
        assertEquals("", MainTest.shrimp("interpret", file));
        Robot robot = new Robot();
        robot.waitForIdle();
        robot.delay(500);
        // Taken to be the newest frame, the one the program just opened.
        JFrame window = (JFrame) Frame.getFrames()[Frame.getFrames().length - 1];
        Point origin = window.getContentPane().getLocationOnScreen();
        // The rectangle covers x 100–300 and y 50–150, so (110, 140) is red and (310, 140) is past
        // its right edge. Read as centre (500, 300) with radius 80, the circle contains (560, 300)
        // at distance 60 but not (560, 360) at about 84.9.
        assertEquals(Color.RED, robot.getPixelColor(origin.x + 110, origin.y + 140));
        assertEquals(Color.WHITE, robot.getPixelColor(origin.x + 310, origin.y + 140));
        assertEquals(Color.BLUE, robot.getPixelColor(origin.x + 560, origin.y + 300));
        assertEquals(Color.WHITE, robot.getPixelColor(origin.x + 560, origin.y + 360));

        String keyCheck = MainTest.write(dir, "keys", "colony K { wave() { sonar(key.W); } }");
        assertEquals("false\n", MainTest.shrimp("interpret", keyCheck));
        robot.mouseMove(origin.x + 10, origin.y + 10);
        robot.keyPress(KeyEvent.VK_W);
        robot.waitForIdle();
        // The second run reads true while W is held, so the key state outlives a single run.
        assertEquals("true\n", MainTest.shrimp("interpret", keyCheck));
        // Releases the key so it is not left held down.
        robot.keyRelease(KeyEvent.VK_W);
    }
}
