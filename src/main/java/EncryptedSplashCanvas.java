/*
 * Shows a splash image on a full-screen canvas for about two seconds, then hands control back to
 * the MIDlet through resetGame and resumeGame. The second constructor fills the shared keyTable,
 * loads and decrypts the image, and makes the canvas current; startThread must then be called so
 * that run drives the frames. The image bytes are decrypted with RC4, keyed by a SHA-1 digest of a
 * stored salt and a built-in key, and checked against an embedded SHA-1 value before use. Each
 * frame, run also rewrites one keyTable entry through decodeKeyEntry, and other classes compare
 * those entries with their own static values.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EncryptedSplashCanvas
extends FullCanvas
implements Runnable {
    /**
     * Target length of one frame in milliseconds; run sleeps to fill each frame up to it.
     */
    private int frameMillis;
    /**
     * Run keeps looping while elapsedMillis is at most this value.
     */
    private long durationMillis;
    private long elapsedMillis;
    /**
     * Shared by all instances and set only by the MIDlet constructor; currentForeignDisplayable
     * and exitToMenu use it, so it must be set before either is called.
     */
    public static MIDlet midlet;
    private Image splashImage;
    /**
     * The first byte of the encrypted data must equal this value (2), or decryptPayload rejects
     * it.
     */
    private byte headerTag;
    // RC4 cipher state
    private final byte[] rc4State;
    /**
     * The RC4 indices are kept between rc4Crypt calls, so calls in a row continue one keystream
     * instead of restarting it.
     */
    private int rc4I;
    private int rc4J;
    // SHA-1 hash state
    private int digest0;
    private int digest1;
    private int digest2;
    private int digest3;
    private int digest4;
    /**
     * Counts message bits, not bytes: processBlock adds 512 for each 64-byte block and writeDigest
     * adds bufferLength times 8.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in blockBuffer, always 0 to 63 between calls.
     */
    private int bufferLength;
    /**
     * Set to null once writeDigest has padded the message, so a later writeDigest only re-emits
     * the same words; resetDigest must run before another hash is started.
     */
    private byte[] blockBuffer;
    private int[] messageWords;
    // Encoded check values; one entry is decoded per splash frame and compared by the game classes.
    public static int[] keyTable = new int[20];
    /**
     * Next keyTable entry to rewrite; it keeps counting past 20, but after that nothing more is
     * written.
     */
    private int keyIndex = 0;

    /**
     * RC4 key schedule: start from the identity permutation, then swap each slot with one picked
     * by a running sum of the state and the cycled key. The key must not be empty, because i % 0
     * throws ArithmeticException. The byte values are signed, but masking with 255 gives the same
     * result as unsigned sums, for example -3 + 5 = 2 and 253 + 5 = 258 & 255 = 2.
     */
    private final void keySchedule(byte[] key) {
        int i;
        for (i = 0; i < 256; ++i) {
            this.rc4State[i] = (byte)i;
        }
        int j = 0;
        i = 0;
        while (i < 256) {
            j = j + this.rc4State[i] + key[i % key.length] & 255;
            byte swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
            ++i;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Source and target can be the same array, because rc4Crypt reads each byte before it writes
     * that position.
     */
    private final void rc4CryptInPlace(byte[] data, int offset, int length) {
        this.rc4Crypt(data, offset, data, offset, length);
    }

    /**
     * RC4 stream step: for each byte it advances i, adds the state at i into j, swaps the two
     * slots and XORs the input with the state byte found at their masked sum. The indices are
     * written back at the end so the next call continues the stream.
     */
    private final void rc4Crypt(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        int swap;
        int i = this.rc4I;
        int j = this.rc4J;
        int k = 0;
        while (k < length) {
            i = i + 1 & 255;
            j = j + this.rc4State[i] & 255;
            swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = (byte)swap;
            target[targetOffset + k] = (byte)(source[sourceOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
            ++k;
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the standard SHA-1 starting words and allocates fresh buffers, which writeDigest
     * cleared. It must run before each new hash.
     */
    private final void resetDigest() {
        this.digest0 = 1732584193;
        this.digest1 = -271733879;
        this.digest2 = -1732584194;
        this.digest3 = 271733878;
        this.digest4 = 0;
        this.byteCount = 0L;
        this.bufferLength = 0;
        this.digest4 = -1009589776;
        this.blockBuffer = new byte[64];
        this.messageWords = new int[80];
    }

    /**
     * First tops up a partly filled block and hashes it once full, then hashes whole 64-byte
     * blocks straight from data and copies the rest into blockBuffer. Example: with 10 bytes
     * buffered and 100 new bytes, 54 fill the block, which is hashed, and the other 46 are
     * buffered. If the input does not fill the free space, it is all appended by the final copy.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
        if (this.bufferLength > 0) {
            int free = 64 - this.bufferLength;
            if (length >= free) {
                System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, free);
                this.processBlock(this.blockBuffer, 0);
                this.bufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        while (length >= 64) {
            this.processBlock(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    /**
     * Finishes the hash and returns the 20-byte big-endian result.
     */
    private final byte[] digest() {
        byte[] result = new byte[20];
        this.writeDigest(result, 0);
        return result;
    }

    /**
     * Standard SHA-1 padding: append 0x80 (stored as -128), zero-fill to byte 56, and put the
     * 64-bit bit length in bytes 56 to 63. If the 0x80 byte ends past byte 56, an extra
     * zero-padded block is hashed first. Example: 60 buffered bytes put 0x80 at index 60, the
     * block is padded and hashed, and the length goes into a second block.
     */
    private final void writeDigest(byte[] target, int offset) {
        int position;
        byte[] buffer = this.blockBuffer;
        if (buffer != null) {
            position = this.bufferLength;
            // The bit count is taken before any padding block is hashed, because each processBlock
            // call adds 512 to byteCount.
            long bits = this.byteCount + ((long)(position << 3));
            buffer[position++] = -128;
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = 0;
                }
                this.processBlock(buffer, 0);
                position = 0;
            }
            while (position < 56) {
                buffer[position++] = 0;
            }
            EncryptedSplashCanvas.writeInt(buffer, 56, (int)(bits >> 32));
            EncryptedSplashCanvas.writeInt(buffer, 60, (int)bits);
            this.processBlock(buffer, 0);
            this.blockBuffer = null;
            this.messageWords = null;
        }
        EncryptedSplashCanvas.writeInt(target, offset, this.digest0);
        EncryptedSplashCanvas.writeInt(target, offset + 4, this.digest1);
        EncryptedSplashCanvas.writeInt(target, offset + 8, this.digest2);
        EncryptedSplashCanvas.writeInt(target, offset + 12, this.digest3);
        EncryptedSplashCanvas.writeInt(target, offset + 16, this.digest4);
    }

    /**
     * SHA-1 compression of one 64-byte block: the 16 big-endian words are expanded to 80 with a
     * left rotation by 1, then four groups of 20 rounds each use their own mixing function and
     * constant, and the results are added into the chaining words. messageWords must not be null,
     * so this works only between resetDigest and the end of writeDigest.
     */
    private final void processBlock(byte[] block, int offset) {
        int word = 0;
        while (word < 16) {
            this.messageWords[word] = block[offset++] << 24 | (block[offset++] & 255) << 16 | (block[offset++] & 255) << 8 | block[offset++] & 255;
            ++word;
        }
        word = 16;
        while (word < 80) {
            int mixed = this.messageWords[word - 3] ^ this.messageWords[word - 8] ^ this.messageWords[word - 14] ^ this.messageWords[word - 16];
            this.messageWords[word] = mixed << 1 | mixed >>> 31;
            ++word;
        }
        int a = this.digest0;
        int b = this.digest1;
        int c = this.digest2;
        int d = this.digest3;
        int e = this.digest4;
        int round = 0;
        while (round < 20) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~ b & d) + e + this.messageWords[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }
        while (round < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.messageWords[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }
        while (round < 60) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + this.messageWords[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }
        while (round < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.messageWords[round] + -899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }
        this.digest0 += a;
        this.digest1 += b;
        this.digest2 += c;
        this.digest3 += d;
        this.digest4 += e;
        this.byteCount += 512L;
    }

    /**
     * Stores value big-endian, with its most significant byte first.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)value;
    }

    /**
     * Sets only the header tag and the RC4 table; midlet, keyTable and timing stay as they are,
     * and nothing is loaded or shown.
     */
    public EncryptedSplashCanvas() {
        this.headerTag = (byte)2;
        this.rc4State = new byte[256];
    }

    public EncryptedSplashCanvas(MIDlet app) {
        keyTable[0] = 1524040914;
        keyTable[1] = -583233790;
        keyTable[2] = 2056226120;
        keyTable[3] = 129752380;
        keyTable[4] = 1064311769;
        keyTable[5] = -881538329;
        keyTable[6] = 1933130229;
        keyTable[7] = -396699900;
        keyTable[8] = 960099716;
        keyTable[9] = 1636120583;
        keyTable[10] = -1936758604;
        keyTable[11] = 574031423;
        keyTable[12] = -881538329;
        keyTable[13] = -890809517;
        keyTable[14] = 1064311769;
        keyTable[15] = 1064311769;
        keyTable[16] = -676437302;
        keyTable[17] = -2059925573;
        keyTable[18] = 80902799;
        keyTable[19] = -893980956;
        this.headerTag = (byte)2;
        this.rc4State = new byte[256];
        // With 50 ms frames and a 2000 ms limit, the splash lasts about two seconds of counted
        // time.
        this.frameMillis = 50;
        this.durationMillis = 2000L;
        this.elapsedMillis = 0L;
        EncryptedSplashCanvas.midlet = app;
        // midlet is assigned first because a load failure calls midlet.notifyDestroyed.
        this.loadSplashImage();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns whatever the display shows, except that it returns null when nothing is current or
     * when a splash canvas is current.
     */
    public static Displayable currentForeignDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (Display.getDisplay(midlet).getCurrent() instanceof EncryptedSplashCanvas ? null : Display.getDisplay(midlet).getCurrent());
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // While the canvas is not shown, the loop spins without adding to elapsedMillis. Each
        // frame adds at most 50 ms, so at least 41 frames run, which is enough for all 20 keyTable
        // entries to be decoded.
        while (this.elapsedMillis <= this.durationMillis) {
            if (!this.isShown()) continue;
            long frameStart = System.currentTimeMillis();
            this.decodeKeyEntry();
            this.repaint();
            this.serviceRepaints();
            int frameTime = (int)(System.currentTimeMillis() - frameStart);
            if (frameTime < this.frameMillis) {
                try {
                    Thread.sleep(this.frameMillis - frameTime);
                }
                catch (Exception exception) {
                }
                // Only the sleep time is counted for a fast frame: a frame of 20 ms sleeps and
                // adds 30, while a frame of 50 ms or more adds a full 50.
                this.elapsedMillis += (long)(this.frameMillis - frameTime);
                continue;
            }
            this.elapsedMillis += (long)this.frameMillis;
        }
        this.onStop();
        try {
            // Exceptions thrown while handing back control, such as a failed cast of midlet, are
            // swallowed and the thread ends.
            this.exitToMenu();
        }
        catch (Exception exception) {
        }
    }

    private final void onStop() {
    }

    /**
     * The resource path is decoded at run time and opened through the String class's
     * getResourceAsStream. If readEncrypted returns null, reading imageData.length throws
     * NullPointerException, so any read, decrypt or image failure ends the MIDlet.
     */
    private final void loadSplashImage() {
        try {
            byte[] imageData = this.readEncrypted(xorDecode("").getClass().getResourceAsStream(xorDecode("0mlnnwj\u007fh({kh")));
            this.splashImage = Image.createImage(imageData, 0, imageData.length);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks; a read that returns 0 also stops the loop.
     * The 16-byte key is built from two decoded 8-character strings. Any exception, including a
     * failed integrity check, gives null.
     */
    public final byte[] readEncrypted(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        int read = -1;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((read = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byte[] key = new byte[16];
            System.arraycopy(xorDecode("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
            System.arraycopy(xorDecode("iaqh7bpc").getBytes(), 0, key, 8, 8);
            return this.decryptPayload(key, byteArrayOutputStream.toByteArray());
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Replaces entry keyIndex with xorDecode of a one-character string made from the entry's low
     * 16 bits; at index 0 this is that value minus 1, wrapped to 16 bits. Example: an entry whose
     * low 16 bits are 65 becomes 64.
     */
    private final void decodeKeyEntry() {
        if (this.keyIndex < 20) {
            keyTable[this.keyIndex] = EncryptedSplashCanvas.xorDecode("" + (char)EncryptedSplashCanvas.keyTable[this.keyIndex]).charAt(0);
        }
        ++this.keyIndex;
    }

    /**
     * midlet must be a BonksReturn; otherwise the cast throws and run swallows the exception.
     */
    public final void exitToMenu() throws Exception {
        ((BonksReturn)midlet).resetGame();
        ((BonksReturn)midlet).resumeGame();
    }

    /**
     * Clears to black and draws the image centred, since anchor 3 is HCENTER | VCENTER.
     */
    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0xFFFFFF);
        if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }

    // Layout: tag byte, 7 salt bytes, then RC4 data holding size, marker, payload and a SHA-1 check.
    private final byte[] decryptPayload(byte[] key, byte[] data) {
        int length = data.length;
        // 36 bytes is the smallest valid input: 8 header bytes, 8 bytes of size and marker, and a
        // 20-byte check, with an empty payload.
        if (length < 36 || data[0] != this.headerTag) {
            throw new IllegalArgumentException();
        }
        this.resetDigest();
        // The RC4 key is the SHA-1 digest of the 7 salt bytes followed by the 16 key bytes; these
        // 23 bytes fit in one padded block.
        this.updateDigest(data, 1, 7);
        this.updateDigest(key, 0, key.length);
        this.keySchedule(this.digest());
        byte[] plain = new byte[length - 8];
        // Everything after the 8-byte header is decrypted, including the trailing 20-byte check.
        this.rc4Crypt(data, 8, plain, 0, length - 8);
        this.resetDigest();
        this.updateDigest(data, 0, 8);
        // The check covers the 8 header bytes and all decrypted bytes but the last 20. Example:
        // for 100 input bytes, plain holds 92 bytes, 72 of them are hashed, and the check sits at
        // plain[72..92).
        this.updateDigest(plain, 0, length - 28);
        byte[] check = this.digest();
        int i = 0;
        while (i < 20) {
            if (check[i] != plain[plain.length - 20 + i]) {
                throw new IllegalArgumentException();
            }
            ++i;
        }
        // The size field sets the result length, while data.length minus 36 bytes are copied. If
        // size is smaller, arraycopy throws; if it is larger, the tail stays zero.
        int size = EncryptedSplashCanvas.readInt(plain, 0);
        int marker = EncryptedSplashCanvas.readInt(plain, 4);
        byte[] result = new byte[size];
        // The second word must be -1, which is 0xFFFFFFFF.
        if (marker == -1) {
            System.arraycopy(plain, 8, result, 0, data.length - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Reads a big-endian int; masking each byte stops sign extension.
     */
    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * Subtracts 1 from each character code and XORs it with its index. Example: code 100 at index
     * 2 gives 99 ^ 2 = 97. An empty string gives an empty string.
     */
    public static String xorDecode(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char)((chars[i] - 1) ^ i++);
        }
        return new String(chars);
    }
}
