/*
 * Declares a row's number, width, cells and owning sheet.
 */
package dravedor.os.xlg;

public interface Row {
    int getRowNum();
    int getColumnCount();

    Cell getCell(int columnIndex);
    Sheet getSheet();
}
