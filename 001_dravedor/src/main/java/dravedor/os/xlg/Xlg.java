/*
 * Declares a workbook that finds sheets by position or name, creates sheets, and serializes itself
 * to bytes.
 */
package dravedor.os.xlg;

import java.util.List;

public interface Xlg {
    Sheet getSheet(int order);
    Sheet getSheet(String name);
    List<Sheet> getSheets();

    Sheet createSheet();
    Sheet createSheet(String sheetName);
    Sheet createSheet(String sheetName, int rowCount, int columnCount);
    byte[] getBytes();
}
