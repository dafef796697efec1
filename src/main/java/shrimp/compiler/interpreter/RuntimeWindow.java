package shrimp.compiler.interpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The 800 by 600 window that 'draw' paints. Shapes are painted onto a white picture, where each
 * stays until another covers it. A shape that covers the whole window starts a new picture, and
 * until then the window shows the one before, so a flow loop that paints a background first shows
 * only whole frames. Closing the window ends the program.
 */
public class RuntimeWindow {
    private static final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

    private BufferedImage painting = newPicture();
    private BufferedImage shown = newPicture();
    /**
     * Whether a new picture was started since the last tick of the 60-a-second timer, which
     * otherwise shows the picture being painted as it is.
     */
    private boolean started;

    public RuntimeWindow() {
        JPanel canvas = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                synchronized (RuntimeWindow.this) {
                    g.drawImage(shown, 0, 0, null);
                }
            }
        };
        canvas.setPreferredSize(new Dimension(shown.getWidth(), shown.getHeight()));
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if (e.getID() == KeyEvent.KEY_PRESSED)
                pressedKeys.add(e.getKeyCode());
            else if (e.getID() == KeyEvent.KEY_RELEASED)
                pressedKeys.remove(e.getKeyCode());
            return false;
        });
        JFrame frame = new JFrame("Shrimp");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(canvas);
        frame.pack();
        frame.setVisible(true);
        new Timer(16, e -> {
            synchronized (this) {
                if (!started)
                    copy(painting, shown);
                started = false;
            }
            canvas.repaint();
        }).start();
    }

    private static BufferedImage newPicture() {
        BufferedImage picture = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        fill(picture, new Rectangle2D.Float(0, 0, 800, 600), Color.WHITE);
        return picture;
    }

    private static void copy(BufferedImage from, BufferedImage picture) {
        Graphics2D pen = picture.createGraphics();
        pen.drawImage(from, 0, 0, null);
        pen.dispose();
    }

    private static void fill(BufferedImage picture, Shape shape, Color color) {
        Graphics2D pen = picture.createGraphics();
        pen.setColor(color);
        pen.fill(shape);
        pen.dispose();
    }

    /**
     * True while the key with this AWT key code is held down in the window.
     */
    public static boolean isKeyPressed(int keyCode) {
        return pressedKeys.contains(keyCode);
    }

    public void submitDrawRect(float x, float y, float w, float h, String color) {
        paint(new Rectangle2D.Float(x, y, w, h), color);
    }

    /**
     * The circle is centred at x, y.
     */
    public void submitDrawCircle(float x, float y, float r, String color) {
        paint(new Ellipse2D.Float(x - r, y - r, 2 * r, 2 * r), color);
    }

    private synchronized void paint(Shape shape, String color) {
        Color fillColor = color(color);
        if (shape.contains(0, 0, painting.getWidth(), painting.getHeight())) {
            // The finished picture is shown; the old shown one is painted over whole.
            BufferedImage finished = painting;
            painting = shown;
            shown = finished;
            started = true;
        }
        fill(painting, shape, fillColor);
    }

    /**
     * The color is the name of one of java.awt.Color's constants, in any case.
     */
    private static Color color(String name) {
        for (Field field : Color.class.getFields()) {
            if (field.getType() == Color.class && field.getName().equalsIgnoreCase(name)) {
                try {
                    return (Color) field.get(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new RuntimeException("Runtime Error: Unknown color '" + name + "'.");
    }
}
