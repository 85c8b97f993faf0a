/*
 * Drives receipt and label jobs through the module to a PrinterStandIn reached over loopback
 * Wi-Fi, then checks the received bytes against the encodings of the com.gprinter.command
 * builders. Each test connects with connectTo, hands one JSON job to a module entry point, and
 * waits until the bytes end with that language's closing sequence. It then searches the bytes for
 * fragments. Because fragments may sit anywhere, the checks prove only that each command is
 * present; only the image test also proves order.
 */
package com.quanovex.uni_gprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;

import standin.PrinterStandIn;

/** Receipts, labels and their images, and the row rules they rest on. */
public class PrintTest extends PluginHarness {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Every receipt is expected to close with GS V 66 10, a cut after feeding 10, followed by the
     * status query DLE EOT 2.
     */
    private static final byte[] ESC_END = bytes(0x1d, 'V', 66, 10, 0x10, 0x04, 0x02);
    /**
     * Every label is expected to close with a drawer pulse on pin ordinal 1.
     */
    private static final byte[] TSC_END = "CASHDRAWER 1,255,255\r\n".getBytes(GBK);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void assertHas(byte[] data, byte[]... parts) {
        for (byte[] part : parts) {
            assertTrue(JSON.toJSONString(part), indexOf(data, part, 0) >= 0);
        }
    }

    private static byte[] gbk(String text) {
        return text.getBytes(GBK);
    }

    @Test
    public void escReceiptReachesThePrinter() throws Exception {
        PrinterStandIn printer = connectTo("esc", "ok");
        module.printer(JSON.parseObject("{openbox:1,ESC:["
                + "{font:'max',center:'center',text:'欢迎光临',ismode:'0'},"
                + "{font:'normal',title:['商品','金额'],left:[0,300]},"
                + "{barcode:'NO1234',type:'CODE128',height:'80',width:'2',position:'BELOW'},"
                + "{qrcode:'order-42',size:'6',errorlevel:'M'},"
                + "{bottom:'3',cut:'0'}]}"), callback);
        assertEquals("打印完成", await("state", "2").getString("msg"));

        byte[] got = receivedEndingWith(printer, ESC_END);
        // With openbox 1, ESC @ must be followed straight away by ESC p 0 255 255, a pulse on pin
        // ordinal 0.
        assertTrue(indexOf(got, bytes(0x1b, '@', 0x1b, 'p', 0, 0xff, 0xff), 0) >= 0);
        // Expected values: ismode '0' turns reverse on (GS B 1); 'max' gives GS ! 0x11, MUL_2 in
        // both nibbles; left 300 gives ESC $ 0x2c 1, since 0x12c is 300; BELOW is HRI ordinal 2;
        // CODE128 is system 73 with length 8 for "{B" plus six letters; 'M' is level 0x31; the QR
        // store length 11 is 8 data bytes plus 3; and bottom 3 with cut '0' give ESC d 3 and GS V
        // 66 0.
        assertHas(got, bytes(0x1d, 'B', 1), bytes(0x1d, '!', 0x11), gbk("欢迎光临"),
                bytes(0x1d, 'P', 43, 0), gbk("商品"), bytes(0x1b, '$', 0x2c, 1), gbk("金额"),
                bytes(0x1d, 'H', 2, 0x1d, 'h', 80, 0x1d, 'w', 2, 0x1d, 'k', 73, 8), gbk("{BNO1234"),
                bytes(0x1d, '(', 'k', 3, 0, 49, 69, 0x31, 0x1d, '(', 'k', 3, 0, 49, 67, 6),
                bytes(0x1d, '(', 'k', 11, 0, 49, 80, 48), gbk("order-42"),
                bytes(0x1b, 'd', 3, 0x1d, 'V', 66, 0));
    }

    @Test
    public void tscLabelReachesThePrinterAndIsAskedForItsState() throws Exception {
        PrinterStandIn printer = connectTo("tsc", "ok");
        module.Print(JSON.parseObject("{TSC:["
                + "{gap:2,width:40,height:30,page:2,x:10,y:10,text:'标签',rotation:90,xscal:2,yscal:3},"
                + "{x:10,y:60,barcode:'12345678',type:'CODE39',height:50,readable:true,rotation:0,width:2},"
                + "{x:200,y:60,qrcode:'label-7',width:5,rotation:0},"
                + "{x:0,y:100,image:'logo.png',width:16}]}"), callback);
        String label = new String(receivedEndingWith(printer, TSC_END), GBK);
        // The first row gives SIZE and GAP in mm, followed by the fixed setup lines. Rotation 90
        // with xscal 2 and yscal 3 stays 90,2,3; CODE39 maps to "39"; and a 16-dot image gives 2
        // bytes a row and 8 rows.
        assertTrue(label, label.contains("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\n"
                + "SET RESPONSE ON\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\n"
                + "TEXT 10,10,\"TSS24.BF2\",90,2,3,\"标签\"\r\n"
                + "BARCODE 10,60,\"39\",50,1,0,2,2,\"12345678\"\r\n"
                + "QRCODE 200,60,L,5,A,0,\"label-7\"\r\nBITMAP 0,100,2,8,0,"));
        assertTrue(label.contains("PRINT 2,1\r\nSOUND 2,100\r\n"));
        // The bitmap data begins 0 0xff 0 0xff: because the label's bits are inverted, this means
        // the left 8 dots of the first two rows are dark and the right 8 are light.
        assertTrue(indexOf(printer.received(), bytes('0', ',', 0, 0xff, 0, 0xff), 0) >= 0);

        assertEquals("打印完成", await("state", "2").getString("msg"));
        // After the completion result, the last bytes sent are ESC ! ?, the status query.
        assertTrue(endsWith(printer.received(), bytes(0x1b, '!', '?')));
        // The timer that sent the query lets its thread go.
        long end = System.currentTimeMillis() + 5000;
        while (timerThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(timerThreadAlive());
    }

    private static boolean timerThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches only the exact name "Timer"; java.util.Timer's default thread names carry a
            // number, so only a thread given exactly this name counts.
            if (thread.getName().equals("Timer")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imagesComeFromFilesAssetsAndTheWeb() throws Exception {
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/assets/apps/__UNI__GPRINT/www/logo.png")) {
            png = new byte[in.available()];
            assertEquals(png.length, in.read(png));
        }
        File file = new File(folder.newFolder("storage"), "logo.png");
        Files.write(file.toPath(), png);
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        web.start();
        try {
            PrinterStandIn printer = connectTo("esc", "ok");
            // The same logo comes from three sources: an absolute file path, a bare name looked up
            // among the assets, and an http URL on the local server.
            module.printer(JSON.parseObject("{ESC:[{image:'" + file + "',width:'16'},{image:'logo.png',width:'16'},"
                    + "{image:'http://127.0.0.1:" + web.getAddress().getPort() + "/logo.png',width:'16'}]}"), callback);
            byte[] got = receivedEndingWith(printer, ESC_END);
            // 16 dots wide gives 2 bytes a row and 8 rows. The data starts 0xff 0 0xff 0, because
            // this command's bits are not inverted; it is the same picture as in the label test.
            byte[] image = bytes(0x1d, 'v', '0', 0, 2, 0, 8, 0, 0xff, 0, 0xff, 0);
            int first = indexOf(got, image, 0);
            int second = indexOf(got, image, first + 1);
            // Three matches at rising offsets show that each source produced the image, in job
            // order.
            assertTrue(first >= 0 && second > first && indexOf(got, image, second + 1) > second);
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void receiptRowRulesPickTheirCommands() throws Exception {
        PrinterStandIn printer = connectTo("esc", "ok");
        module.sendReceiptWithResponse(JSON.parseObject("{ESC:["
                + "{font:'underline|bold',center:'right',ismode:'1',text:'a'},"
                + "{font:'max-3'},"
                + "{barcode:'ABC',type:'EAN13',height:'300',width:'3',position:'NO_PRINT'},"
                + "{barcode:'123456789012345678',type:'CODE128',height:'50',width:'2',position:'ABOVE'},"
                + "{qrcode:'q',size:'4',errorlevel:'m'}]}"), 2);
        byte[] got = receivedEndingWith(printer, ESC_END);
        // Expected values: ismode '1' turns reverse off; underline|bold gives ESC E 1 and ESC - 1;
        // right is justification ordinal 2; 'max-3' gives GS ! 0x44, MUL_5 both ways; height 300
        // wraps to 44 in a byte; EAN13 is system 67; 18 digits go in code set C as 9 bytes after
        // "{C", for length 11; lowercase 'm' gives level 0x30, unlike 'M'; and with no openbox the
        // drawer pulse lands just before the final cut.
        assertHas(got, bytes(0x1d, 'B', 0), bytes(0x1b, 'E', 1, 0x1b, '-', 1, 0x1b, 'a', 2),
                bytes(0x1d, '!', 0x44),
                bytes(0x1d, 'H', 0, 0x1d, 'h', 44, 0x1d, 'w', 3, 0x1d, 'k', 67),
                bytes(0x1d, 'k', 73, 11, '{', 'C', 12, 34, 56, 78, 90, 12, 34, 56, 78),
                bytes(0x1d, '(', 'k', 3, 0, 49, 69, 0x30, 0x1d, '(', 'k', 3, 0, 49, 67, 4),
                bytes(0x1b, 'p', 0, 0xff, 0xff, 0x1d, 'V', 66, 10));
    }

    @Test
    public void labelRulesMapRotationScaleAndBarcodeType() throws Exception {
        PrinterStandIn printer = connectTo("tsc", "ok");
        module.sendLabel(JSON.parseObject("{TSC:["
                + "{x:0,y:0,text:'t',rotation:180,xscal:10,yscal:11},"
                + "{x:0,y:0,text:'u',rotation:45,xscal:1,yscal:0},"
                + "{x:0,y:0,barcode:'1',type:'ITF',height:9,readable:false,rotation:270,width:3},"
                + "{x:0,y:0,barcode:'2',type:'XYZ',height:9,readable:true,rotation:0,width:3}]}"));
        String label = new String(receivedEndingWith(printer, TSC_END), GBK);
        // Expected mapping: 180 stays 180; xscal 10 stays 10, but yscal 11 and 0 both become 1;
        // rotation 45 becomes 0; ITF maps to "25"; readable false gives 0; the narrow width stays
        // 2 while the wide one follows width; an unknown type XYZ falls back to "128"; and no page
        // gives PRINT 1,1.
        assertTrue(label, label.contains("TEXT 0,0,\"TSS24.BF2\",180,10,1,\"t\"\r\n"
                + "TEXT 0,0,\"TSS24.BF2\",0,1,1,\"u\"\r\n"
                + "BARCODE 0,0,\"25\",9,0,270,2,3,\"1\"\r\n"
                + "BARCODE 0,0,\"128\",9,1,0,2,3,\"2\"\r\nPRINT 1,1\r\n"));
    }
}
