import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceHelper {
    
    public final InputStream getResourceStream(String strResName) {
        return getClass().getResourceAsStream(strResName);
    }
    
    /**
     * Reads the whole resource through one fixed 5400-byte buffer, so a resource is limited to
     * that size. Any exception, including a missing resource, is printed and null is returned.
     */
    public final byte[] readResourceBytes(String resourceName) {
        byte[] arrByte = null;
        try {
            InputStream inputStream = this.getResourceStream(resourceName);
            int maxResourceSize = 5400, inputStreamBufSize = 0;
            byte[] inputStreamBuffer = new byte[maxResourceSize];
            int read;
            // Each read continues from the current fill position. read returns -1 at end of
            // stream, or 0 once the buffer is full, and either ends the loop.
            while ((read = inputStream.read(inputStreamBuffer, inputStreamBufSize, inputStreamBuffer.length - inputStreamBufSize)) > 0) {
                inputStreamBufSize += read;
            }
            // The copy trims the buffer to the bytes actually read.
            arrByte = new byte[inputStreamBufSize];
            System.arraycopy(inputStreamBuffer, 0, arrByte, 0, arrByte.length);
            inputStream.close();
        } catch (Exception c) {
            System.out.println(" err 1 " + c);
        }
        return arrByte;
    }
    
    /**
     * The store keeps a single record. Record 1 is overwritten once the store has any record;
     * otherwise the data is added as the first record. RecordStoreException is ignored.
     */
    public static void saveRecord(String name, byte[] data) {
        
        RecordStore s = null;
        try {
            s = RecordStore.openRecordStore(name, true);
            if (s.getNumRecords() != 0) {
                int recID = 1;
                s.setRecord(recID, data, 0, data.length);
            } else {
                s.addRecord(data, 0, data.length);
            }
            s.closeRecordStore();
        } catch (RecordStoreException e) {
            try { s.closeRecordStore(); } catch (Exception c) { }
        }
    }
    
    /**
     * Opening with create set to true makes an empty store if none exists. An empty store or any
     * error gives null.
     */
    public static byte[] loadRecord(String name) {
        byte[] data = null;
        RecordStore s = null;
        try {
            s = RecordStore.openRecordStore(name, true);
            if (s.getNumRecords() != 0) {
                data = s.getRecord(1);
            }
            s.closeRecordStore();
        } catch (Exception c) {
            System.out.println(" err 2 " + c);
        }
        return data;
    }
    
    /**
     * Little-endian, with offset+3 inside the array. For example 01 02 00 00 gives 0x0201 = 513.
     */
    public static int readIntLE(byte[] data, int offset) {
        return ((int) data[offset] & 0xff) | (((int) data[offset + 1] & 0xff) << 8) | (((int) data[offset + 2] & 0xff) << 16) | (((int) data[offset + 3] & 0xff) << 24);
    }
    
    /**
     * This is the inverse of readIntLE: 513 gives {0x01, 0x02, 0x00, 0x00}.
     */
    public static byte[] intToBytesLE(int value) {
        byte[] result = new byte[4];
        result[0] = (byte)(value & 0xFF);
        result[1] = (byte)((value >> 8) & 0xFF);
        result[2] = (byte)((value >> 16) & 0xFF);
        result[3] = (byte)((value >> 24) & 0xFF);
        return result;
    }
    /**
     * Reads an int in big endian format.
     */
    public static int readIntBE(InputStream in) {
        // At end of stream read() gives -1, and the mask turns each missing byte into 0xFF. An
        // IOException returns 0.
        int i = 0;
        try {
            i = ((in.read() & 0xff) << 24)
                    | ((in.read() & 0xff) << 16)
                    | ((in.read() & 0xff) << 8)
                    | ((in.read() & 0xff));
        } catch (IOException ex) {
            
        }
        return i;
    }
    
    public static short readShortLE(InputStream in) {
        // An IOException returns -1. The low byte comes first, so 0x34 then 0x12 gives 0x1234.
        short s = (short) (-1);
        try {
            s = (short) ((in.read() & 0xff) | ((in.read() & 0xff) << 8));
        } catch (IOException ex) {
            
        }
        
        return s;
    }
    
    public static void deleteAllRecords() {
        try {
            // The cached save state is cleared even when the deletion fails.
            RecordStore.deleteRecordStore("BR");
        } catch (Exception e) {
            System.out.println(" err 3 " + e);
        }
        BonksGameCanvas.saveData = null;
        BonksGameCanvas.hasSave = false;
    }
    
    /**
     * Splits buffer into lines ended by CR (13), skipping an LF that follows. The array gets one
     * slot per CR, so text after the last CR is dropped. type 0 fills texts, 1 fills menuLabels,
     * and any other value fills timeRecords.
     */
    public static void parseTextLines(byte[] buffer, int type) {
        int nStart = 0;
        int nEnd = 0;
        int skip = 1;
        String version = BonksGameCanvas.midlet.getAppProperty("MIDlet-Version");
        int lineCount = 0;
        int len = buffer.length;
        for (int i = 0; i < len; i++) {
            if (buffer[i] == 13) {
                lineCount++;
            }
        }
        String[] lines = new String[lineCount];
        for (int i = 0, num = 0; i < len; i++) {
            if (buffer[i] == 13) {
                // The first line starts at 0. Each later line starts after the previous CR plus
                // its LF, if there was one.
                nStart = (nEnd == 0) ? 0 : (nEnd + skip);
                skip = (i + 1 < len && buffer[i + 1] == 10) ? 2 : 1;
                nEnd = i;
                if (nStart < nEnd) {
                    byte[] result = new byte[nEnd - nStart];
                    System.arraycopy(buffer, nStart, // start of source array           
                            result, 0, // start of dest array                     
                            nEnd - nStart);
                    // This decodes with the platform default encoding.
                    lines[num] = (new String(result));
                    int marker = lines[num].indexOf('~');
                    if (marker != -1) {
                        // The version is inserted before the tilde, and the tilde then becomes a
                        // space. With version "1.0", "v~x" becomes "v1.0 x".
                        lines[num] = new StringBuffer(lines[num]).insert(marker, version).toString();
                        lines[num] = lines[num].replace('~', ' ');
                    }
                } else {
                    // Consecutive line ends give an empty string rather than null.
                    lines[num] = new String();
                }
                
                num++;
            }
        }
        
        if (type == 0) {
            BonksGameCanvas.texts = lines;
        } else if (type == 1) {
            BonksGameCanvas.menuLabels = lines;
        } else {
            BonksGameCanvas.timeRecords = lines;
        }
        
    }
    
    /**
     * Breaks long lines by turning spaces into line breaks (13).
     */
    public static byte[] wrapText(int maxLineWidth, byte[] text) {
        // The usable width is 16 pixels less than the given width.
        int usableWidth = maxLineWidth - 16;
        try {
            int nStart = 0;
            int nEnd = 0;
            int length = text.length;
            int totalWidth = 0;
            for (int i = 0; i < length; i++) {
                char byteChar = (char) text[i];
                totalWidth = totalWidth + BonksGameCanvas.font.charWidth(byteChar);
                
            }
            // maxLineWidth is reused as the number of lines the text needs. For example, 400 px of
            // text at 100 px usable gives 4.
            maxLineWidth = totalWidth / usableWidth;
            
            // Characters per line are estimated from the byte count: 80 bytes over 4 lines gives
            // 20. Text narrower than the usable width makes this divide by zero. The exception is
            // caught, and text comes back unchanged.
            int charsPerLine = length / (maxLineWidth);
            
            int separatorLength = 1;
            
            // Only segments that end in a CR are wrapped. text is changed in place and the same
            // array is returned.
            for (int i = 0; i < length - 1; i++) {
                if (text[i] == (byte) 13) {
                    
                    nStart = (nEnd == 0) ? 0 : (nEnd + separatorLength);
                    separatorLength = (text[i + 1] == 10) ? 2 : 1;
                    nEnd = i;
                    int count = 0;
                    
                    if (nEnd > (nStart + charsPerLine)) {
                        for (int j = nStart; (j + charsPerLine) < nEnd; j += charsPerLine + 1) {
                            
                            byte tByte = (byte) text[j + charsPerLine];
                            
                            // Walks back up to charsPerLine bytes from the candidate break, looking
                            // for a space, CR or LF. A space found there becomes a CR. If none is
                            // found, no break is inserted.
                            while (true) {
                                if (count < charsPerLine) {
                                    if (tByte != 13 && tByte != 10 && tByte != 32) {
                                        j--;
                                        tByte = (byte) text[j + charsPerLine];
                                        count++;
                                    } else {
                                        if (tByte == 32) {
                                            text[j + charsPerLine] = (byte) 13;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            
                            count = 0;
                        }
                    }
                    
                    
                }
                
            }
            
        } catch (Exception e) {
            System.out.println("er " + e);
        }
        
        
        return text;
        
        
    }
    
    
}
