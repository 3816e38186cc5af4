/*
 * Runs the point-exchange screens: init loads the SMS parts, images and layout, paint draws the
 * screen for the current state byte, and handleKey moves between states and edits the QQ number. A
 * confirmed number sets a flag that a later submit call consumes, building a hashed SMS text and
 * passing it to GameConfig.verify, whose result picks the result screen or a back request. The
 * caller polls backRequested to leave the module. syncScore keeps score in record 1 of the
 * playpoint record store and saves the larger of score and bestScore. init must run before paint
 * or handleKey, since both use the images and canvas it sets.
 */
package unnamed;

import Engine.Midlet;

import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Point exchange / QQ integration module.
 * Handles the QQ SMS-based point exchange system, including
 * score display, upload and QQ number input.
 */
public final class PointExchange {

    /** State machine states */
    private static final byte STATE_MAIN      = 0;
    private static final byte STATE_SCORE     = 1;
    private static final byte STATE_QQ_INPUT  = 2;
    private static final byte STATE_RESULT    = 3;
    private static final byte STATE_WAP       = 4;
    private static final byte STATE_PROMO     = 5;
    /**
     * STATE_CONFIRM is entered only from QQ input after confirm, and paint has no case for it, so
     * that screen shows just the white background and any arrows until submit moves on.
     */
    private static final byte STATE_CONFIRM   = 6;

    /**
     * Public score that syncScore compares with score when saving, writing the larger one; a
     * failed load resets it to 0.
     */
    public static int bestScore = 0;

    /**
     * Score shown on the main and score screens and sent in the SMS; syncScore loads it from and
     * saves it to the record store.
     */
    private static int score = 0;

    // UI images
    private static Image arrowImage;
    private static Image pointImage;
    private static Image explainImage;
    private static Image placeImage;
    private static Image qqNumImage;
    private static Image qqPkImage;

    /**
     * Digit strip with ten equal cells, 0 to 9 from left to right; init sets digitWidth to a tenth
     * of its width.
     */
    private static Image numberImage;
    private static int   digitWidth;
    private static int   digitHeight;

    // SMS message parts
    private static String smsPrefixCode;
    private static String smsGameId;
    private static String smsChannelId;
    private static String smsVerifyKey;

    /** Layout coordinates */
    private static int pointX;
    private static int baseY;
    private static int iconX = 56;  // X position for place icon / qq icon / qqpk icon

    /** QQ number input */
    private static StringBuffer qqNumberBuffer = new StringBuffer();

    /**
     * Current screen, one of the STATE_ constants; init sets MAIN when arrows are shown, else
     * SCORE.
     */
    private static byte state;
    private static boolean showArrows;

    /**
     * Set when the user leaves with the right soft key or when verify fails; within this class
     * only init clears it, so the caller polls it.
     */
    public static boolean backRequested;
    /**
     * Set by confirm in QQ input and cleared by the next submit call, so each confirm triggers at
     * most one submission.
     */
    private static boolean submitRequested;

    private static GameCanvas canvas;

    /**
     * Created on the first init only and kept across later init calls.
     */
    private static QQSMS qqSms = null;

    /**
     * Scratch buffer that init reuses to build smsGameId.
     */
    private static StringBuffer tempBuffer = new StringBuffer();

    /**
     * Initializes the point exchange module.
     *
     * @param enableArrows true to show left/right arrow navigation
     * @param parentCanvas canvas providing key mapping
     */
    public static void init(boolean enableArrows, GameCanvas parentCanvas) {
        if (qqSms == null) {
            qqSms = new QQSMS(Midlet.instance);
        }

        // SMS token parts
        String[] token = QQSMS.a_2();
        // Both parts come from one returned array: index 1 is the key later passed to
        // GameConfig.verify, and index 0 starts the SMS text.
        smsVerifyKey = token[1];
        smsPrefixCode = token[0];

        // Prefill the QQ number and build the game id: "11 " + game id
        qqNumberBuffer.delete(0, qqNumberBuffer.length());
        // Because the buffer is emptied just before, repeated init calls replace the prefilled
        // number rather than extend it.
        qqNumberBuffer.append(QQSMS.e());
        tempBuffer.delete(0, tempBuffer.length());
        tempBuffer.append("11");
        tempBuffer.append(" ");
        tempBuffer.append(Midlet.getProperty("SMSGameID2"));
        smsGameId = tempBuffer.toString();

        // Channel ID, with a default
        smsChannelId = Midlet.getProperty("QQChannelID");
        if (smsChannelId == null) {
            smsChannelId = "Z600";
        }

        // Load images
        arrowImage   = GameCanvas.loadImage("/qq/qarrow.png");
        pointImage   = GameCanvas.loadImage("/qq/playpoint.png");
        explainImage = GameCanvas.loadImage("/qq/qexplain.png");
        placeImage   = GameCanvas.loadImage("/qq/place.png");
        qqNumImage    = GameCanvas.loadImage("/qq/qqnum.png");
        qqPkImage     = GameCanvas.loadImage("/qq/qqpk.png");
        numberImage   = GameCanvas.loadImage("/qq/number.png");

        // Layout coordinates
        pointX = (240 - pointImage.getWidth()) >> 1;
        // pointX, set just above, centres the point image on the 240-pixel-wide screen: a
        // 100-pixel image gives (240-100)>>1 = 70.
        baseY  = 96;

        // number.png holds ten equal digit cells side by side, so a 120-pixel strip gives cells 12
        // pixels wide.
        digitWidth  = numberImage.getWidth() / 10;
        digitHeight = numberImage.getHeight();

        backRequested = false;
        showArrows = enableArrows;
        canvas = parentCanvas;

        // Without arrows the left/right cycle is unavailable, so the module opens directly on the
        // score screen.
        if (enableArrows) {
            state = STATE_MAIN;
        } else {
            state = STATE_SCORE;
        }
    }

    /**
     * Releases all image resources.
     */
    public static void releaseImages() {
        // paint and drawNumberString need these images, so init must run again before the next
        // paint.
        arrowImage  = null;
        pointImage  = null;
        explainImage = null;
        placeImage  = null;
        qqNumImage   = null;
        qqPkImage    = null;
        numberImage  = null;
    }

    /**
     * Paints the current state's UI to the graphics context.
     *
     * @param g Graphics context for rendering
     */
    public static void paint(Graphics g) {
        int currentY;

        // Each frame clears the whole 240x320 screen to white, so each state draws only its own
        // content.
        g.setClip(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);

        switch (state) {
            case STATE_MAIN:
                currentY = baseY;
                // 0x14 is TOP|LEFT; the labels use 0x24 (BOTTOM|LEFT) and 0x28 (BOTTOM|RIGHT) to
                // sit in the bottom-left and bottom-right corners.
                g.drawImage(pointImage, pointX, currentY, 0x14);
                g.setColor(0x000000);
                g.drawString(Integer.toString(score), pointX + 50, currentY + 22, 0x14);
                g.drawString("下一页", 240, 320, 0x28);
                break;

            case STATE_SCORE:
                currentY = baseY;
                g.drawImage(placeImage, iconX, currentY, 0x14);
                g.setColor(0x000000);
                g.drawString(Integer.toString(score), pointX + 80, currentY, 0x14);
                g.drawString("上传", 0, 320, 0x24);
                g.drawString("返回", 240, 320, 0x28);
                break;

            case STATE_QQ_INPUT:
                currentY = baseY;
                g.drawImage(qqNumImage, iconX, currentY, 0x14);
                // A white box 90 pixels wide is cleared beside the QQ icon before drawNumberString
                // frames and draws the digits.
                g.setColor(0xffffff);
                g.fillRect(iconX + 36, currentY, 90, 20);
                g.setColor(0x000000);
                // currentY + 9 is the vertical centre passed to drawNumberString, which places the
                // digits half their height above and below it.
                drawNumberString(g, qqNumberBuffer.toString(), iconX + 38, currentY + 9);
                g.drawString("确定", 0, 320, 0x24);
                g.drawString("取消", 240, 320, 0x28);
                break;

            case STATE_RESULT:
                g.setColor(0x000000);
                // 0x21 is BOTTOM|HCENTER, so the message's bottom edge sits centred at (120, 160).
                g.drawString("积分上传成功", 120, 160, 0x21);
                g.drawString("返回", 240, 320, 0x28);
                break;

            case STATE_WAP:
                currentY = baseY;
                g.drawImage(qqPkImage, iconX, currentY, 0x14);
                g.setColor(0x000000);
                g.drawString("登录", 0, 320, 0x24);
                g.drawString("返回", 240, 320, 0x28);
                break;

            case STATE_PROMO:
                currentY = baseY;
                g.drawImage(explainImage, 32, currentY, 0x14);
                g.setColor(0x000000);
                g.drawString("返回", 240, 320, 0x28);
                break;
        }

        // arrowImage holds two 5-pixel frames: the left clip shows its first five columns, and
        // drawing it at 225 under a clip at 230 shows columns 5 to 9, the other frame.
        if (showArrows) {
            g.setClip(5, 160, 5, 7);
            g.drawImage(arrowImage, 5, 160, 0x14);

            g.setClip(230, 160, 5, 7);
            g.drawImage(arrowImage, 225, 160, 0x14);
        }
    }

    /**
     * Draws a digit string from the number strip image inside a frame.
     * Characters other than 0-9 leave their cell empty.
     */
    private static void drawNumberString(Graphics g, String text, int x, int y) {
        g.setColor(0x000000);
        // The frame is sized for 13 digit cells plus a 2-pixel margin, matching the 13-digit cap
        // in appendDigit.
        g.drawRect(x - 2, y - numberImage.getHeight() / 2 - 2, numberImage.getWidth() / 10 * 13 + 4,
                numberImage.getHeight() + 4);

        // getBytes gives one byte per ASCII digit, so index i is also the cell position.
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] >= '0' && bytes[i] <= '9') {
                // Clipping to one cell and shifting the strip left by digit*digitWidth exposes
                // only that digit: with 12-pixel cells, digit 7 at i = 2 clips x+24 to x+35 and
                // draws the strip at x+24-84.
                g.setClip(x + digitWidth * i, y - (digitHeight >> 1), digitWidth, digitHeight);
                g.drawImage(numberImage, x + digitWidth * i - digitWidth * (bytes[i] - '0'),
                        y - (digitHeight >> 1), 0x14);
            }
        }

        // Restores the full-screen clip so later drawing is not limited to the last digit cell.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Handles key input for the current state.
     *
     * @param keyCode The raw key code
     */
    public static void handleKey(int keyCode) {
        int gameAction = canvas.getGameAction(keyCode);

        // The left/right cycle runs MAIN, SCORE, WAP, PROMO and back to MAIN; QQ input and result
        // are outside it and ignore LEFT and RIGHT.
        if (showArrows) {
            switch (gameAction) {
                case Canvas.LEFT:
                    switch (state) {
                        case STATE_MAIN:
                            state = STATE_PROMO;
                            break;

                        case STATE_SCORE:
                            state = STATE_MAIN;
                            break;

                        case STATE_WAP:
                            state = STATE_SCORE;
                            break;

                        case STATE_PROMO:
                            state = STATE_WAP;
                            break;
                    }
                    break;

                case Canvas.RIGHT:
                    switch (state) {
                        case STATE_MAIN:
                            state = STATE_SCORE;
                            break;

                        case STATE_SCORE:
                            state = STATE_WAP;
                            break;

                        case STATE_WAP:
                            state = STATE_PROMO;
                            break;

                        case STATE_PROMO:
                            state = STATE_MAIN;
                            break;
                    }
                    break;
            }
        }

        // This switch sees the state after any arrow move above; Canvas.LEFT and RIGHT never equal
        // -6 or -7, so an arrow key only changes screens.
        switch (state) {
            case STATE_MAIN:
                // -6 and -7 stand for the left and right soft-key labels that paint draws; here
                // the right one (下一页) moves to the score screen.
                if (gameAction == -7) {
                    state = STATE_SCORE;
                    return;
                }
                break;

            case STATE_SCORE:
                switch (gameAction) {
                    // Left (上传) opens QQ number entry; right (返回) asks the caller to leave.
                    case -6:
                        state = STATE_QQ_INPUT;
                        return;

                    case -7:
                        backRequested = true;
                        break;
                }
                return;

            case STATE_QQ_INPUT:
                // Confirm only sets the state and the flag; the SMS is built later, when submit is
                // called.
                if (gameAction == -6) {
                    state = STATE_CONFIRM;
                    submitRequested = true;
                    return;
                }

                if (gameAction == -7) {
                    // Cancel puts back the number that init prefilled.
                    qqNumberBuffer.delete(0, qqNumberBuffer.length());
                    qqNumberBuffer.append(QQSMS.e());
                    state = STATE_SCORE;
                    return;
                }

                // Digits are matched on the raw key code, whose numeric keys equal the ASCII
                // characters '0' to '9'.
                switch (keyCode) {
                    case '0':
                        appendDigit(0);
                        return;

                    case '1':
                        appendDigit(1);
                        return;

                    case '2':
                        appendDigit(2);
                        return;

                    case '3':
                        appendDigit(3);
                        return;

                    case '4':
                        appendDigit(4);
                        return;

                    case '5':
                        appendDigit(5);
                        return;

                    case '6':
                        appendDigit(6);
                        return;

                    case '7':
                        appendDigit(7);
                        return;

                    case '8':
                        appendDigit(8);
                        return;

                    case '9':
                        appendDigit(9);
                        return;

                    // * deletes the last digit and does nothing on an empty buffer.
                    case '*':
                        if (qqNumberBuffer.length() > 0) {
                            qqNumberBuffer.deleteCharAt(qqNumberBuffer.length() - 1);
                        }
                        break;
                }
                return;

            case STATE_RESULT:
                // After a successful upload, the right key goes to the WAP screen, not back to the
                // score screen.
                if (gameAction == -7) {
                    state = STATE_WAP;
                    return;
                }
                break;

            case STATE_WAP:
                switch (gameAction) {
                    case -6:
                        // The PKWAP application property gives the address handed to the platform;
                        // a ConnectionNotFoundException is ignored and the state stays WAP.
                        String wapUrl = ((MIDlet) Midlet.instance).getAppProperty("PKWAP");
                        try {
                            ((MIDlet) Midlet.instance).platformRequest(wapUrl);
                        } catch (ConnectionNotFoundException ex) {
                        }
                        break;

                    case -7:
                        backRequested = true;
                        break;
                }
                return;

            // PROMO reacts only to the right key, which asks the caller to leave.
            case STATE_PROMO:
                if (gameAction == -7) {
                    backRequested = true;
                }
                break;
        }
    }

    /**
     * Appends a digit to the QQ number input buffer.
     *
     * @param digit The digit value (0-9)
     */
    private static void appendDigit(int digit) {
        // Caps the number at 13 digits, the width drawNumberString frames; further digits are
        // dropped silently.
        if (qqNumberBuffer.length() < 13) {
            qqNumberBuffer.append(digit);
        }
    }

    /**
     * Submits the QQ number and score: hashes them, builds the SMS
     * message and passes it on. Only executes if a submit was requested.
     */
    public static void submit() {
        // submitRequested makes the call a no-op unless confirm was pressed, and it is cleared
        // before the state check so a stale request cannot fire later.
        if (!submitRequested) {
            return;
        }

        submitRequested = false;

        if (state != STATE_CONFIRM) {
            return;
        }

        // Hash input is game id, number and score separated by spaces, e.g. "11 G 12345 300" for
        // game id "11 G", number 12345 and score 300.
        StringBuffer hashInput = new StringBuffer();
        hashInput.append(smsGameId);
        hashInput.append(" ");
        hashInput.append(qqNumberBuffer.toString());
        hashInput.append(" ");
        hashInput.append(score);

        String hash = new Hasher().hash(hashInput.toString());

        // Build full SMS message: "prefix gameId qqNumber score hash[0]hash[1]hash[-2]hash[-1]#channelId"
        hashInput.delete(0, hashInput.length());
        hashInput.append(smsPrefixCode);
        hashInput.append(" ");
        hashInput.append(smsGameId);
        hashInput.append(" ");
        hashInput.append(qqNumberBuffer.toString());
        hashInput.append(" ");
        hashInput.append(score);
        hashInput.append(" ");
        // Only the first two and last two hash characters are sent, e.g. hash abcdef gives abef,
        // so the hash must be at least two characters long.
        hashInput.append(hash.charAt(0));
        hashInput.append(hash.charAt(1));
        hashInput.append(hash.charAt(hash.length() - 2));
        hashInput.append(hash.charAt(hash.length() - 1));
        hashInput.append("#");
        hashInput.append(smsChannelId);

        // A true result shows the success screen; false sets backRequested so the caller leaves
        // the module.
        boolean verified = GameConfig.verify(hashInput.toString(), smsVerifyKey);
        if (verified) {
            state = STATE_RESULT;
        } else {
            backRequested = true;
        }
    }

    /**
     * Reads or writes the score from the "playpoint" record store.
     *
     * @param saving true to write current score to RMS, false to read from RMS
     */
    public static void syncScore(boolean saving) {
        RecordStore rs = null;
        ByteArrayInputStream bis;
        DataInputStream dis;
        ByteArrayOutputStream bos;
        DataOutputStream dos;
        byte[] buffer = null;

        try {
            // Passing true creates the store when it is absent, so a first run reaches getRecord
            // on an empty store.
            rs = RecordStore.openRecordStore("playpoint", true);

            if (!saving) {
                // Record 1 holds the score as the 4-byte int written by the save path below.
                buffer = rs.getRecord(1);
                bis = new ByteArrayInputStream(buffer);
                dis = new DataInputStream(bis);
                // The score is stored as an int.
                score = dis.readInt();
                dis.close();
            }
        } catch (Exception ex) {
            try {
                // Adding an empty record gives a fresh store its record 1, so the save path's
                // setRecord has a record to replace.
                rs.addRecord(null, 0, 0);
            } catch (Exception inner) {
            }

            // Any load failure, including an empty record, zeroes both scores.
            bestScore = 0;
            score = 0;
        }

        // The load path ends here; the save path goes on with the store already open.
        if (!saving) {
            GameConfig.closeStore(rs);
            return;
        }

        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // Saving keeps the higher of score and bestScore: score 200 with bestScore 350 writes
            // 350 and leaves score at 350.
            if (bestScore > score) {
                score = bestScore;
            }

            dos.writeInt(score);
            dos.close();

            buffer = bos.toByteArray();
            rs.setRecord(1, buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            // A failed write still closes the store.
            GameConfig.closeStore(rs);
        }
    }
}
