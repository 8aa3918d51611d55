/*
 * Each test feeds small literal inputs to one helper and compares the exact output, including the
 * canvas fields that some helpers fill or clear. The only shared setup is reaching the menu, done
 * once before all tests, so the emulator's record stores and resources are ready.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ResourceHelper's (and Utils') text, wrap, resource and number readers, its record stores, and
 * the layers' sizes, in a started emulator.
 */
public class ResourceRulesTest
{
    @BeforeClass
    public static void startHost() throws Exception
    {
        GameHost.toMenu();
    }

    @Test
    public void textLinesEndAtCarriageReturnsAndTakeTheVersionAtATilde() throws Exception
    {
        // With target 2 the lines go to timeRecords. "\r\n" and a lone "\r" each end a line, so
        // "\r\r" yields an empty line. The "~" becomes the version text, and "tail", which has no
        // line end, is dropped.
        ResourceHelper.parseTextLines("a\r\nb~\r\rc\r\ntail".getBytes(), 2);
        assertArrayEquals(new String[] {"a", "b1.0.0 ", "", "c"}, BonksGameCanvas.timeRecords);
        // Target 1 fills menuLabels instead, which is reset to null afterwards.
        ResourceHelper.parseTextLines("x\r".getBytes(), 1);
        assertArrayEquals(new String[] {"x"}, BonksGameCanvas.menuLabels);
        BonksGameCanvas.menuLabels = null;
    }

    @Test
    public void wrapTextBreaksLongLinesAtSpacesInPlace() throws Exception
    {
        String text = "one two three four five six seven eight nine ten eleven twelve\r\n";
        byte[] bytes = text.getBytes();
        // At width 80 the same array comes back with some spaces turned into \r in place, so its
        // length is unchanged.
        assertSame(bytes, ResourceHelper.wrapText(80, bytes));
        String wrapped = new String(bytes);
        // At least one break lands before the final line end. Turning every \r into a space also
        // turns the closing "\r\n" into " \n", which replaceFirst puts back, proving that only
        // spaces were replaced.
        assertTrue(wrapped.indexOf('\r') < wrapped.length() - 2);
        assertEquals(text, wrapped.replace("\r", " ").replaceFirst(" \n$", "\r\n"));
        // a text narrower than the width comes back unchanged
        byte[] shortText = "short\r\n".getBytes();
        assertArrayEquals("short\r\n".getBytes(), ResourceHelper.wrapText(176, shortText));
        // the other version returns its wrapped copy
        assertEquals(wrapped, new String(Utils.wrapText(80, text.getBytes())));
    }

    @Test(timeout = 10000)
    public void resourcesAreReadUpToTheBufferSize() throws Exception
    {
        // Both readers return exactly 5400 bytes for this resource, the size of their read buffer;
        // the timeout fails the test if either blocks.
        assertEquals(5400, new ResourceHelper().readResourceBytes("/BonksGameCanvas.class").length);
        assertEquals(5400, new Utils().readResource("/BonksGameCanvas.class").length);
    }

    @Test
    public void layersOf128ColumnsOrMoreKeepTheirSize() throws Exception
    {
        // the test resource "wide": sheet GRS, 130 by 2 tiles
        TileLayer layer = new TileLayer("wide", (short)128, GameHost.game());
        assertEquals(130, layer.colCount);
        assertEquals(2, layer.rowCount);
        TileMap map = new TileMap("wide", (short)128, GameHost.game());
        assertEquals(130, map.colCount);
        assertEquals(2, map.rowCount);
    }

    @Test
    public void numberReaders() throws Exception
    {
        // 513 is 0x201, so the low byte 1 comes first, then 2 and two zeros; -123456 survives the
        // round trip with its sign.
        assertArrayEquals(new byte[] {1, 2, 0, 0}, ResourceHelper.intToBytesLE(513));
        assertEquals(-123456, ResourceHelper.readIntLE(ResourceHelper.intToBytesLE(-123456), 0));
        assertEquals(0x12345678, ResourceHelper.readIntBE(new ByteArrayInputStream(new byte[] {0x12, 0x34, 0x56, 0x78})));
        // past the end every missing byte reads as 0xff
        assertEquals(-1, ResourceHelper.readIntBE(new ByteArrayInputStream(new byte[0])));
        assertEquals(0x1234, ResourceHelper.readShortLE(new ByteArrayInputStream(new byte[] {0x34, 0x12})));
        // fe ff little-endian is 0xfffe, which reads as the signed short -2.
        assertEquals(-2, ResourceHelper.readShortLE(new ByteArrayInputStream(new byte[] {(byte)0xfe, (byte)0xff})));
    }

    @Test
    public void aRecordStoreHoldsOneRecordThatIsOverwritten() throws Exception
    {
        // A missing store loads as null, and saving twice leaves one record holding the last
        // bytes.
        assertNull(ResourceHelper.loadRecord("none"));
        ResourceHelper.saveRecord("rule", new byte[] {1, 2});
        ResourceHelper.saveRecord("rule", new byte[] {3});
        assertArrayEquals(new byte[] {3}, ResourceHelper.loadRecord("rule"));
        RecordStore store = RecordStore.openRecordStore("rule", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // Besides deleting BR, deleteAllRecords clears the canvas's saveData and hasSave.
        ResourceHelper.saveRecord("BR", new byte[] {1, 1});
        BonksGameCanvas.saveData = new byte[] {1, 1};
        BonksGameCanvas.hasSave = true;
        ResourceHelper.deleteAllRecords();
        assertNull(ResourceHelper.loadRecord("BR"));
        assertNull(BonksGameCanvas.saveData);
        assertFalse(BonksGameCanvas.hasSave);
    }
}
