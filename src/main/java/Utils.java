/*
 * Helpers for a MIDP game: they read bundled resources, keep one byte record per RecordStore,
 * convert ints to and from bytes, and split or wrap text resources. parseLines and
 * deleteRecordStore write straight into static fields of BonksGameCanvas. wrapText measures with
 * its font and parseLines reads its midlet, so both of those must be set before either method
 * runs. wrapText inserts '\r' breaks, the same separator parseLines splits on.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Utils {

   public final InputStream openResource(String res) {
      return this.getClass().getResourceAsStream(res);
   }

   public final byte[] readResource(String res) {
      byte[] data = null;
      try {
         InputStream in = this.openResource(res);
         // Anything past 5400 bytes is dropped: once the buffer is full the requested length is 0,
         // read returns 0 and the loop ends. A missing resource gives a null stream, which the
         // catch turns into a null result.
         byte[] buff = new byte[5400];
         int off = 0;

         int read;
         while((read = in.read(buff, off, 5400 - off)) > 0) {
            off += read;
         }

         data = new byte[off];
         System.arraycopy(buff, 0, data, 0, data.length);
         in.close();
      } catch (Exception e) {
         System.out.println(" err 1 " + e);
      }

      return data;
   }

   public static void saveRecord(String name, byte[] bytes) {
      RecordStore record = null;

      try {
         record = RecordStore.openRecordStore(name, true);
         // The store holds one record with id 1, which later saves overwrite.
         if(record.getNumRecords() != 0) {
            record.setRecord(1, bytes, 0, bytes.length);
         } else {
            record.addRecord(bytes, 0, bytes.length);
         }

         record.closeRecordStore();
      } catch (RecordStoreException e) {
         // If opening failed, record is still null and the close throws, which the inner catch
         // swallows.
         try { record.closeRecordStore(); } catch (Exception c) { }
         return;
      }
   }

   public static byte[] loadRecord(String name) {
      byte[] data = null;
      RecordStore record = null;

      try {
         // Opening with create true means an absent store is created empty, so the result is null
         // rather than an error.
         record = RecordStore.openRecordStore(name, true);
         if(record.getNumRecords() != 0) {
            data = record.getRecord(1);
         }

         record.closeRecordStore();
      } catch (Exception e) {
         System.out.println(" err 2 " + e);
      }

      return data;
   }

   public static int readIntLittleEndian(byte[] data, int offset) {
      // This is the inverse of intToLeBytes, so 0x01020304 stored as 04 03 02 01 reads back
      // unchanged.
      return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
   }

   public static byte[] intToLeBytes(int value) {
      byte[] bytes = new byte[4];
      bytes[0] = (byte)(value & 255);
      bytes[1] = (byte)(value >> 8 & 255);
      bytes[2] = (byte)(value >> 16 & 255);
      bytes[3] = (byte)(value >> 24 & 255);
      return bytes;
   }

   public static int readBigEndianInt(InputStream in) {
      int result;
      try {
         // At end of stream read() returns -1, which the mask turns into 255 rather than reporting
         // an error.
         result = (in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255;
      } catch (IOException e) {
         result = 0;
      }

      return result;
   }

   public static short readShort(InputStream in) {
      short value;
      try {
         // This reads the low byte first. A stored 0xFFFF also yields -1, the same value the catch
         // returns.
         value = (short)(in.read() & 255 | (in.read() & 255) << 8);
      } catch (IOException e) {
         value = -1;
      }

      return value;
   }

   public static void deleteRecordStore() {
      try {
         RecordStore.deleteRecordStore("BR");
      } catch (Exception e) {
         System.out.println(" err 3 " + e);
      }

      // The saved state is cleared even when the delete above failed.
      BonksGameCanvas.saveData = null;
      BonksGameCanvas.hasSave = false;
   }

   // Splits the text into lines ended by '\r' (optionally followed by '\n');
   // a '~' in a line is replaced by the MIDlet version.
   public static void parseLines(byte[] bytes, int type) {
      String version = BonksGameCanvas.midlet.getAppProperty("MIDlet-Version");
      int startIdx = 0;
      int lineCount = 0;

      // Counting CR bytes before decoding gives the right array size, because UTF-8 encodes CR as
      // a single byte. Text after the last CR gets no slot and is dropped.
      for(int k = 0; k < bytes.length; ++k) {
         if(bytes[k] == 13) {
            ++lineCount;
         }
      }

      String[] lines = new String[lineCount];
      String line = "";

      try {
         line = new String(bytes, "UTF-8");
      } catch (Exception e) {
         line = new String(bytes);
      }

      int length = line.length();
      int lineIndex = 0;
      int separatorLength = 1;

      for(int pos = 0; pos < length; ++pos) {
         if(line.charAt(pos) == 13) {
            // Each line starts just past the previous CR, skipping one character or two for CRLF.
            // The first line starts at 0.
            int lineStart = startIdx == 0 ? 0 : startIdx + separatorLength;

            separatorLength = pos + 1 < length && line.charAt(pos + 1) == 10?2:1;
            startIdx = pos;
            if(lineStart < startIdx) {
               lines[lineIndex] = line.substring(lineStart, startIdx);
               int marker;
               // The version goes in front of the first '~', and then every '~' becomes a space,
               // so "Ver~" with version 2.1 reads "Ver2.1 ".
               if((marker = lines[lineIndex].indexOf(126)) != -1) {
                  StringBuffer buffer = new StringBuffer(lines[lineIndex]);
                  lines[lineIndex] = buffer.insert(marker, version).toString();
                  lines[lineIndex] = lines[lineIndex].replace('~', ' ');
               }
            } else {
               // Consecutive separators leave an empty string, so every slot stays non-null.
               lines[lineIndex] = new String();
            }

            ++lineIndex;
         }
      }

      // Type 0 sets texts, type 1 sets menuLabels, and any other type sets timeRecords.
      if(type == 0) {
         BonksGameCanvas.texts = lines;
      } else if(type == 1) {
         BonksGameCanvas.menuLabels = lines;
      } else {
         BonksGameCanvas.timeRecords = lines;
      }

   }

   // Breaks over-long lines at spaces in a decoded copy of the text,
   // and returns that copy's bytes.
   public static byte[] wrapText(int lineWidth, byte[] byteText) {
      // A 16-pixel margin is kept.
      lineWidth -= 16;

      try {
         String text = "";

         try {
            text = new String(byteText, "UTF-8");
         } catch (Exception e) {
            text = new String(byteText);
         }

         int length = text.length();
         int totalWidth = 0;

         for(int k = 0; k < length; ++k) {
            totalWidth += BonksGameCanvas.font.charWidth(text.charAt(k));
         }

         // This is the average characters per line. For example, 200 chars at 1000 px with 160 px
         // usable give 1000/160 = 6 lines, so 200/6 = 33 chars. If the text is narrower than one
         // line the divisor is 0, and the catch returns the input bytes unchanged.
         int charsPerLine = length / (totalWidth / lineWidth);
         int stepsBack = 0;
         int lineEnd = 0;
         int separatorLength = 1;

         for(int pos = 0; pos < length - 1; ++pos) {
            if(text.charAt(pos) == 13) {
               int lineStart = lineEnd == 0 ? 0 : lineEnd + separatorLength;

               separatorLength = text.charAt(pos + 1) == 10?2:1;
               lineEnd = pos;
               // Only lines ending in a CR are wrapped, so a final line with no CR is left as is.
               if(pos > lineStart + charsPerLine) {
                  int segmentStart = lineStart;
                  int breakPos;
                  for(; (breakPos = segmentStart + charsPerLine) < lineEnd; breakPos++, segmentStart = breakPos) {
                     byte chr = (byte)text.charAt(breakPos);

                     // This steps back from the limit to the nearest space, CR or LF, trying at
                     // most charsPerLine characters. A space is swapped for '\r', which keeps the
                     // length and so keeps later indices valid. If there is no space, that segment
                     // stays unbroken.
                     while(stepsBack < charsPerLine) {
                        if(chr != 13 && chr != 10 && chr != 32) {
                           breakPos--;
                           chr = (byte)text.charAt(breakPos);
                           ++stepsBack;
                           continue;
                        }
                        if(chr == 32) {
                           StringBuffer buffer = new StringBuffer(String.valueOf(text.substring(0, breakPos)));
                           text = buffer.append('\r').append(text.substring(breakPos + 1)).toString();
                        }
                        break;
                     }

                     stepsBack = 0;
                  }
               }
            }
         }

         return text.getBytes("UTF-8");
      } catch (Exception e) {
         System.out.println("er " + e);
      }

      return byteText;
   }
}
