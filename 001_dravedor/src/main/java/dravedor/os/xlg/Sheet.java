/*
 * Declares the operations on one worksheet: finding rows and cells by index or by a string
 * address, adding rows, and setting or removing borders. It also covers setting row heights and
 * column widths. Most formatting calls come in pairs, one taking a single index or name and one
 * taking a start and end range.
 */
package dravedor.os.xlg;

public interface Sheet {
    String getSheetName();
    String getSheetIndex();
    int getSheetOrder();
    int getLastRowNum();
    int getLastColumnNum();

    Row getRow(int rowIndex);

    Cell getCell(int rowIndex, int columnIndex);
    Cell getCell(String address);

    Row createRow();
    void createRows(int rowCount);

    void setBorder(String range, BorderType borderType);
    void setBorder(int startRowIndex, int startColumnIndex, int endRowIndex, int endColumnIndex, BorderType borderType);
    void removeBorder(String range);
    void removeBorder(int startRowIndex, int startColumnIndex, int endRowIndex, int endColumnIndex);

    void setRowHeight(int rowIndex, int height);
    void setRowHeight(int startRowIndex, int endRowIndex, int height);

    void setColumnWidth(int columnIndex, int width);
    void setColumnWidth(int startColumnIndex, int endColumnIndex, int width);
    void setColumnWidth(String columnName, int width);
}
