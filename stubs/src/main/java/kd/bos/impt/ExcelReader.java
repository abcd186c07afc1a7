// Stand-in for the host platform: reads the first sheet of an xlsx workbook (a zip of XML parts) row by row.
package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n = zip.read(buf); n > 0; n = zip.read(buf)) {
                    bytes.write(buf, 0, n);
                }
                parts.put(e.getName(), bytes.toByteArray());
            }
        }
        List<String> shared = new ArrayList<>();
        if (parts.containsKey("xl/sharedStrings.xml")) {
            NodeList items = xml(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
            for (int i = 0; i < items.getLength(); i++) {
                shared.add(items.item(i).getTextContent());
            }
        }
        NodeList rows = xml(parts.get("xl/worksheets/sheet1.xml")).getElementsByTagName("row");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            Map<Integer, String> data = new LinkedHashMap<>();
            NodeList cells = row.getElementsByTagName("c");
            for (int j = 0; j < cells.getLength(); j++) {
                Element c = (Element) cells.item(j);
                String text = c.getTextContent();
                if ("s".equals(c.getAttribute("t"))) {
                    text = shared.get(Integer.parseInt(text.trim()));
                }
                if (!text.isEmpty()) {
                    data.put(column(c.getAttribute("r")), text);
                }
            }
            handler.handleRow(new SheetHandler.ParsedRow(Integer.parseInt(row.getAttribute("r")) - 1, data));
        }
    }

    private static Document xml(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    /** The zero-based column of a cell reference such as "B3". */
    private static int column(String ref) {
        int col = 0;
        for (char ch : ref.toCharArray()) {
            if (!Character.isLetter(ch)) {
                break;
            }
            col = col * 26 + (ch - 'A' + 1);
        }
        return col - 1;
    }
}
