/*
 * Keeps a list of screen effects started by script commands, and updates and draws them each frame
 * for the owning canvas. addEffect builds one EffectState per call and appends it to the list:
 * kind 1 is a still image, 2 a scrolling image window, 3 random slanted lines with periodic fades,
 * and 4 falling particles. removeEffect drops one effect by id or all of them at once. update
 * advances scrolls and spawns particles, and render draws every effect in list order. The field
 * current is shared scratch for all four methods, and a scroll keeps the script runner's busyCount
 * and activeCount raised until it ends or is removed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenEffects {

    /**
     * Used only through its GameHost cast, to reach the script runner, the map screen and the
     * player.
     */
    private GameCanvas owner;
    private Vector effects = new Vector();
    private EffectState current;
    /**
     * Particles shared by all kind 4 effects; update adds to this list, and render moves, draws
     * and removes them.
     */
    private Vector particles = new Vector();
    /**
     * While set, update and render return at once; removeEffect raises it for the length of a
     * removal.
     */
    private boolean paused = false;
    /**
     * Loaded by the first kind 4 effect and dropped only when all effects are removed.
     */
    private Image particleImage = null;

    public ScreenEffects(GameCanvas owner) {        
        this.owner = owner;        
    }

    /**
     * Parameters mean different things per kind. For 3, x is the id, y the number of lines drawn
     * per frame, and duration the argument for the random fade delay. For 1 and 2, x and y place
     * the image (-1 centres it), duration is the id and params[4] names the image. For 4, y caps
     * the particle count and x is the threshold checked against GameConfig.random(1000). Unknown
     * kinds add nothing.
     */
    public final void addEffect(int effect, int x, int y, int duration, String[] params) {
        ResourceSlot image;
        switch (effect) {
            case 3:
                current = null;
                current = new EffectState(this);
                current.kind = 3;
                current.id = x;
                current.values[2] = y;
                current.values[4] = duration;
                // The first fade comes after a random count of render calls plus 20; render picks
                // a new delay the same way after each fade.
                current.values[0] = GameConfig.random(current.values[4]) + 20;
                break;

            case 1:
                if ((image = ImageCache.load("/s" + GameConfig.parseInt(params[4]) + ".png")) == null) {
                    return;
                }
                if (x == -1) {
                    // Centring example: an image 100 pixels wide gets x = (240 - 100) / 2 = 70.
                    x = (240 - image.width()) / 2;
                }
                if (y == -1) {
                    y = (320 - image.height()) / 2;
                }
                current = null;
                current = new EffectState(this);
                current.values[0] = x;
                current.values[1] = y;
                current.kind = 1;
                current.resource = image;
                current.id = duration;                
                break;

            case 2:
                if ((image = ImageCache.load("/s" + GameConfig.parseInt(params[4]) + ".png")) == null) {
                    return;
                }
                int animDuration = 0;
                int animStep = 1;
                // params[5] is the scroll direction, params[6] and params[7] the window size (-1
                // means the full image side), params[8] the delay between steps and params[9] the
                // pixels per step.
                int regionWidth = GameConfig.parseInt(params[6]);
                int regionHeight = GameConfig.parseInt(params[7]);
                if (params.length >= 9) {
                    animDuration = GameConfig.parseInt(params[8]);
                }
                if (params.length >= 10) {
                    animStep = GameConfig.parseInt(params[9]);
                }
                if (params.length >= 11) {
                    GameConfig.parseInt(params[10]);
                }
                if (regionWidth == -1) {
                    regionWidth = image.width();
                }
                if (regionHeight == -1) {
                    regionHeight = image.height();
                }
                if (animDuration == -1) {
                    animDuration = 1;
                }
                if (animStep == -1) {
                    animStep = 1;
                }
                current = null;
                current = new EffectState(this);
                current.values[0] = x;
                current.values[1] = y;
                current.values[2] = GameConfig.parseInt(params[5]);
                // The window is clamped to the 240x320 screen.
                current.values[3] = regionWidth > 240 ? 240 : regionWidth;
                current.values[4] = regionHeight > 320 ? 320 : regionHeight;
                // values[5] is the window's offset into the image and values[7] the image size
                // along the scroll axis. Directions 0 and 1 scroll vertically, starting at the top
                // or the bottom; 2 and 3 scroll horizontally, starting at the left or the right.
                switch (current.values[2]) {
                    case 0:
                        current.values[5] = 0;
                        current.values[7] = image.height();                        
                        break;

                    case 1:
                        current.values[5] = image.height() - current.values[4];
                        current.values[7] = image.height();                        
                        break;

                    case 2:
                        current.values[5] = 0;
                        current.values[7] = image.width();                                                
                        break;

                    case 3:
                        current.values[5] = image.width() - current.values[3];
                        current.values[7] = image.width();                                                
                        break;
                }
                current.values[6] = animDuration;
                current.values[8] = animStep;
                current.kind = 2;
                current.resource = image;
                current.id = duration;
                // Centring uses the clamped window size, not the image size.
                if (x == -1) {
                    current.values[0] = (240 - current.values[3]) / 2;
                }
                if (y == -1) {
                    current.values[1] = (320 - current.values[4]) / 2;
                }                               
                ((GameHost)owner).script.busyCount++;
                ((GameHost)owner).script.activeCount++;
                // Both counters raised just above stay raised until update finishes the scroll or
                // removeEffect drops it.
                break;

            case 4:
                current = null;
                current = new EffectState(this);
                current.kind = 4;
                current.values[0] = y;
                current.values[1] = x;
                try {
                    if (particleImage == null) {
                        // A failed load leaves particleImage null, and the effect is still added.
                        particleImage = Image.createImage("/system/16.png");
                    }
                } catch (Exception e) {
                }
                break;
        }
        // A state is appended only if a case built one, so a missing image for kinds 1 and 2 adds
        // nothing.
        if (current != null) {
            effects.addElement(current);
            current = null;
        }
    }

    /**
     * An id of -1 clears every effect, the particles and the particle image; any other id removes
     * only the first effect whose id matches.
     */
    public final void removeEffect(int effectId) {
        paused = true;
        if (effectId == -1) {            
            for (int i = 0; i < effects.size(); i++) {
                releaseScroll((EffectState) effects.elementAt(i));
            }
            effects.removeAllElements();
            current = null;
            paused = false;
            particleImage = null;            
            particles.removeAllElements();
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            current = (EffectState) effects.elementAt(i);
            if (current.id == effectId) {                
                releaseScroll(current);
                effects.removeElementAt(i);
                break;
            }
        }
        current = null;
        paused = false;
    }

    /** A scroll removed before it finishes gives back the counters that addEffect raised for it. */
    private void releaseScroll(EffectState effect) {
        if (effect.kind == 2 && effect.values[6] != -1) {
            ((GameHost)owner).script.busyCount--;
            ((GameHost)owner).script.activeCount--;
        }
    }

    /**
     * Only kinds 2 and 4 change state here; kinds 1 and 3 are driven entirely by render.
     */
    public final void update() {
        if (paused) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            current = (EffectState) effects.elementAt(i);
            switch (current.kind) {
                case 4:
                    // A new particle needs the random draw below the threshold and the list no
                    // larger than the cap, so the list can reach one more than values[0].
                    if (GameConfig.random(1000) < current.values[1] && particles.size() <= current.values[0]) {
                        particles.addElement(new Particle(GameConfig.random(240), GameConfig.random(320), GameConfig.random(3)));
                    }
                    break;

                case 2:
                    // Because of the post-increment, a delay d moves the scroll once every d + 1
                    // updates. With d = 1 the counter goes 0 then 1, and the step happens on the
                    // second update.
                    if (current.counter++ >= current.values[6]) {
                        current.counter = 0;
                        // A delay of -1 marks a finished scroll (values[2] keeps the direction
                        // render reads). Its counters are lowered below exactly once, because
                        // this branch never runs again.
                        if (current.values[6] != -1) {
                            switch (current.values[2]) {
                                case 0:
                                case 2:
                                    int length = 0;
                                    if (current.values[2] == 0) {
                                        length = current.values[4];
                                    } else {
                                        length = current.values[3];
                                    }
                                    // Forward scroll, worked: image height 500, window 320, step
                                    // 10. From offset 170 the next offset is 180, since 180 + 320
                                    // fits in 500. From 180 the window would end at 510, so the
                                    // offset is pinned at 500 - 320 = 180 and the scroll ends.
                                    if (current.values[5] + current.values[8] + length <= current.values[7]) {
                                        current.values[5] += current.values[8];
                                    } else {
                                        current.values[5] = current.values[7] - length;
                                        current.values[6] = -1;
                                    }
                                    break;

                                case 1:
                                case 3:
                                    // Backward scrolls stop at offset 0; a step landing exactly on
                                    // 0 also ends the scroll, because the test is strictly greater
                                    // than 0.
                                    if (current.values[5] - current.values[8] > 0) {
                                        current.values[5] -= current.values[8];
                                    } else {
                                        current.values[5] = 0;
                                        current.values[6] = -1;
                                    }
                                    break;                                       
                            }
                            if (current.values[6] == -1) {
                                ((GameHost)owner).script.busyCount--;
                                ((GameHost)owner).script.activeCount--;
                            }
                        }                        
                    }
                    break;
            }
        }
    }

    /**
     * Effects draw in list order, so later ones appear on top; any exception stops the rest of
     * this frame's drawing and is logged.
     */
    public final void render(Graphics g) {
        if (paused) {
            return;
        }
        try {
            for (int i = 0; i < effects.size(); i++) {
                current = (EffectState) effects.elementAt(i);
                switch (current.kind) {
                    case 4:
                        g.setColor(0xffffff);
                        for (int j = 0; j < particles.size(); j++) {
                            
                            // Particles are shifted against the player's step only while the
                            // negated map offset lies strictly between 0 and the map size in
                            // pixels minus the screen size, so at a map edge they are not shifted.
                            if (-((GameHost)owner).mapScreen.offsetX > 0 && -((GameHost)owner).mapScreen.offsetX < (((GameHost)owner).mapScreen.width * GameConfig.tileSize) - 240) {
                                ((Particle)particles.elementAt(j)).x -= ((GameHost)owner).player.stepX;
                            }

                            if (-((GameHost)owner).mapScreen.offsetY > 0 && -((GameHost)owner).mapScreen.offsetY < (((GameHost)owner).mapScreen.height * GameConfig.tileSize) - 320) {
                                ((Particle)particles.elementAt(j)).y -= ((GameHost)owner).player.stepY;
                            }

                            ((Particle)particles.elementAt(j)).y += ((Particle)particles.elementAt(j)).dy;
                            if (GameConfig.random(100) < 10) {
                                ((Particle)particles.elementAt(j)).x += (GameConfig.random(3) - 1);
                            }

                            // The 8x8 clip shows one 8-pixel cell of the particle image; `type`
                            // chooses the cell by shifting the image left by type * 8. Anchor 20
                            // is TOP|LEFT.
                            g.setClip(((Particle)particles.elementAt(j)).x, ((Particle)particles.elementAt(j)).y, 8, 8);
                            g.drawImage(particleImage, ((Particle)particles.elementAt(j)).x - (((Particle)particles.elementAt(j)).type << 3), ((Particle)particles.elementAt(j)).y, 20);

                            // A particle below the screen is removed, and j steps back so the next
                            // particle is not skipped.
                            if (((Particle)particles.elementAt(j)).y > 320) {
                                particles.removeElementAt(j);
                                j--;
                            }
                        }
                        // Restores the full-screen clip that was narrowed for each particle.
                        g.setClip(0, 0, 240, 320);
                        break;

                    case 1:
                        if (current.resource != null) {
                            g.setClip(0, 0, 240, 320);
                            // Anchor 20 is TOP|LEFT, so values[0] and values[1] are the image's
                            // top-left corner.
                            g.drawImage(current.resource.image, current.values[0], current.values[1], 20);
                        }
                        break;

                    case 2:
                        if (current.resource != null) {
                            int xAnim = 0;
                            int yAnim = 0;
                            // Vertical directions move the source window in y, horizontal ones in
                            // x.
                            if (current.values[2] == 0 || current.values[2] == 1) {
                                yAnim = current.values[5];
                            } else {
                                xAnim = current.values[5];
                            }
                            Drawing.drawImage(g, current.resource.image, current.values[0], current.values[1], xAnim, yAnim, current.values[3], current.values[4], 0);
                        }
                        break;

                    case 3:
                        if (current.values[4] != 0) {
                            // values[1] counts the five steps of a fade sequence, which begins
                            // once counter reaches the delay in values[0]; the fade is drawn on
                            // steps 0, 3 and 4 only.
                            if (current.counter >= current.values[0] && current.values[1] < 5) {
                                g.setColor(255,255,255);
                                if (current.values[1] >= 0 && current.values[1] < 1 || current.values[1] >= 3 && current.values[1] <= 4) {
                                    g.setClip(0, 0, 240, 320);
                                    Drawing.fade(g, 0, 12);
                                }
                                current.values[1]++;
                            }
                            current.counter++;
                            // After the fifth step both counters restart and a new random delay is
                            // chosen.
                            if (current.values[1] >= 5) {
                                current.counter = 0;
                                current.values[1] = 0;
                                current.values[0] = GameConfig.random(current.values[4]) + 20;
                            }
                        }
                        g.setClip(0, 0, 240, 320);
                        g.setColor(255,255,255);
                        // values[2] slanted lines are drawn at random places on every render,
                        // whether or not fades run (values[4] of 0 turns them off).
                        for (int j = 0; j < current.values[2]; j++) {
                            int x = GameConfig.random(240);
                            int y = GameConfig.random(320);
                            g.drawLine(x, y, x - 5, y + 15);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            GameConfig.log("Extends:" + e);
        }        
    }
}
