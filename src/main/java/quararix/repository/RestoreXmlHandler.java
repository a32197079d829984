/*
 * Restores database tables from a nested XML backup by streaming SAX events into a RestoreHelper.
 * Element depth alone drives a step counter. The root element is checked for format and server
 * version, each second-level element starts a table named by its tag, each third-level element
 * collects one row, and each fourth-level element holds one column value. Closing events move the
 * counter back one level and hand finished rows, then tables, then the whole backup to the helper.
 */
package quararix.repository;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import quararix.GbkJsp;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class RestoreXmlHandler extends DefaultHandler {
    /**
     * Text of the current column element; the parser may deliver it in several chunks, so it is
     * appended to and reset only when a column opens or closes.
     */
    private StringBuilder data = new StringBuilder();
    /**
     * Values of the row being read, in document order; a null entry marks a column flagged by its
     * null attribute.
     */
    private List<String> columns = new ArrayList<String>();
    private boolean nullData = false;
    /**
     * Raw denyTables attribute of the root element, passed unchanged to dropAllTable when the root
     * closes.
     */
    private String denyTables = null;

    /**
     * Each step names what the next start tag must be; startElement moves one step deeper and
     * endElement one step back, so the value tracks nesting depth.
     */
    private static final int STEP_EXPECT_BACKUP = 0;
    private static final int STEP_EXPECT_TABLE = 1;
    private static final int STEP_EXPECT_ROW = 2;
    private static final int STEP_EXPECT_COL = 3;
    private static final int STEP_DATA = 4;
    private int step = STEP_EXPECT_BACKUP;
    private RestoreHelper helper;

    public RestoreXmlHandler(DBType type, Connection conn, Set<String> indexTables, List<IModuleSpecialHelper> moduleHelpers) {
        helper = new RestoreHelper(type, conn, indexTables, moduleHelpers);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        data.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (step) {
        // Closing while a table is expected means the root itself closed, so table drops and
        // pending indexes run after every table has been written.
        case STEP_EXPECT_TABLE:
            step = STEP_EXPECT_BACKUP;
            helper.dropAllTable(denyTables);
            helper.createIndexNeed();
            break;
        case STEP_EXPECT_ROW:
            step = STEP_EXPECT_TABLE;
            helper.endTable();
            break;
        case STEP_EXPECT_COL:
            // A row ends after all its columns, and it is inserted with values in the order the
            // column elements appeared.
            step = STEP_EXPECT_ROW;
            helper.insertRow(columns);
            break;
        case STEP_DATA:
            step = STEP_EXPECT_COL;
            // The null flag is checked first, so a null column that also contains text still
            // stores null.
            if (nullData) {
                columns.add(null);
            } else {
                columns.add(data.toString());
            }
            data.setLength(0);
            break;
        default:
            break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        switch (step) {
        case STEP_EXPECT_BACKUP:
            step = STEP_EXPECT_TABLE;
            // Only the root tag name is checked; table, row and column tag names are not.
            if (!"backup".equals(qName)) {
                throw new IllegalArgumentException(StringUtil.getLanguageValue("Notavalidbackupfile"));
            }
            // Version 1.0 backups are refused, while a missing version attribute passes.
            if ("1.0".equals(attributes.getValue("version"))) {
                throw new IllegalArgumentException(StringUtil.getLanguageValue("Backupfileversionistoolow"));
            }

            String warVersion = attributes.getValue("warVersion");
            denyTables = attributes.getValue("denyTables");

            // Reject backups made by a server newer than the current one
            if (warVersion != null && warVersion.length() > 0 && !warVersion.equals("unknown")) {
                InputStream is = null;
                try {
                    is = GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                String currentVersion = null;
                // Only the first read of at most 100 bytes is used, so the version text must fit
                // there.
                if (is != null) {
                    byte[] bs = new byte[100];
                    try {
                        int len = is.read(bs);
                        is.close();
                        currentVersion = new String(bs, 0, len);
                    } catch (IOException e) {
                    }
                }
                if (currentVersion != null) {
                    // Both versions are timestamps in this pattern, compared as epoch
                    // milliseconds; if either fails to parse, the check is skipped and the restore
                    // continues.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        long war = format.parse(warVersion).getTime();
                        long current = format.parse(currentVersion).getTime();
                        if (war > current) {
                            throw new IllegalArgumentException(StringUtil.getLanguageValue("Backupfileversion") 
                                    + " " + warVersion + " " 
                                    + StringUtil.getLanguageValue("Thanthecurrentserver") + " " + currentVersion + " " 
                                    + StringUtil.getLanguageValue("High"));
                        }
                    } catch (ParseException e) {
                    }
                }
            }
            break;
        case STEP_EXPECT_TABLE:
            step = STEP_EXPECT_ROW;
            // The tag name becomes the table name; column names, types and primary keys come from
            // attributes and are interpreted by the helper.
            helper.beginTable(qName, attributes.getValue("columnsName"), attributes.getValue("columnsType"), attributes.getValue("primaryKeys"));
            break;
        case STEP_EXPECT_ROW:
            step = STEP_EXPECT_COL;
            // Cleared per row so that values from the previous row are not carried over.
            columns.clear();
            break;
        case STEP_EXPECT_COL:
            step = STEP_DATA;
            data.setLength(0);
            String nullAttr = attributes.getValue("null");
            // Any non-empty value of the null attribute marks the column as null, whatever that
            // value says.
            nullData = !StringUtil.isNullOrEmpty(nullAttr);
            break;
        default:
            break;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        helper.endDocument();
    }
}
