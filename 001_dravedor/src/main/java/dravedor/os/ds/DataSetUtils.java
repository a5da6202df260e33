/*
 * Converts a DataSet into a JSON string that describes spreadsheet sheets in the XLG layout.
 * transform2xlg walks the tables in order. For each GeneralDataTable it builds per-column widths,
 * hidden flags, one border range and dropdown validation for enum columns. It then writes a header
 * row of labels, followed by one array of cells per data row, each built by the toXlg*Cell method
 * matching the column's data type. Partition tables yield an entry with an empty config and no
 * data, and any other table type aborts with an ERPException. The string is written with the
 * shared static serializer config, which fixes the text form of SQL dates, times, timestamps,
 * decimals and the framework's null date sentinels.
 */
package dravedor.os.ds;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.framework.dataset.DataColumn;
import dravedor.erp.framework.dataset.DataColumnBoolean;
import dravedor.erp.framework.dataset.DataColumnDate;
import dravedor.erp.framework.dataset.DataColumnDateTime;
import dravedor.erp.framework.dataset.DataColumnDecimal;
import dravedor.erp.framework.dataset.DataColumnEnum;
import dravedor.erp.framework.dataset.DataColumnLong;
import dravedor.erp.framework.dataset.DataColumnTime;
import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.DataTable;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.dataset.PartitionDataTable;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DataSet的一些工具函数
 */
public class DataSetUtils {
    /**
     * Shared by every transform2xlg call. It is filled once in the static block before first use
     * and only read afterwards.
     */
    private static final SerializeConfig jsonSerializeConfig = new SerializeConfig();

    static {
        // Date, time and timestamp values left in the tree are written as text in these fixed
        // patterns, whatever the column's display format is. For example, the raw Timestamp in a
        // DateTime cell's "v" comes out as "yyyy-MM-dd HH:mm:ss".
        jsonSerializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
        jsonSerializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
        jsonSerializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
        jsonSerializeConfig.put(BigDecimal.class, new DecimalSerializer());
        // Keyed by the runtime class of each null sentinel, so a sentinel that reaches
        // serialization goes through DateTimeNullSerializer instead of the date patterns above.
        jsonSerializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
        jsonSerializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
        jsonSerializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
    }

    /**
     * 将DataSet转换为XLG格式的json字符串。
     *
     * @param dataSet 数据集实例
     * @return XLG格式的json字符串
     */
    public static String transform2xlg(DataSet dataSet) {
        // One JSON object per table is appended in the same order as getDataTables, so each
        // "order" value equals the table's list position.
        JSONArray xlgJson = new JSONArray();
        List<DataTable> dataTables = dataSet.getDataTables();
        for (int i = 0; i < dataTables.size(); i++) {
            DataTable dataTable = dataTables.get(i);
            // Passing true keeps insertion order, so keys are written in the order they are put;
            // the same holds for every JSONObject(true) below.
            JSONObject xlgTable = new JSONObject(true);
            xlgTable.put("name", dataTable.getLabel());
            xlgTable.put("index", dataTable.getId());
            xlgTable.put("order", i);
            xlgTable.put("isPivotTable", false);
            JSONObject xlgTableConfig = new JSONObject(true);
            // config is attached before it is filled; later puts still appear in the output
            // because the table holds the same object.
            xlgTable.put("config", xlgTableConfig);

            if (dataTable instanceof GeneralDataTable) {
                GeneralDataTable simpleDataTable = (GeneralDataTable) dataTable;

                List<DataColumn> dataColumns = simpleDataTable.getDataColumns();

                // columnlen
                JSONObject columnlenConfig = new JSONObject(true);
                for (int j = 0; j < dataColumns.size(); j++) {
                    DataColumn dataColumn = dataColumns.get(j);
                    // Keys are zero-based column positions as strings, and the width is display
                    // length times 8, so a length of 20 gives 160.
                    columnlenConfig.put(String.valueOf(j), dataColumn.getDisplayLength() * 8);
                }
                xlgTableConfig.put("columnlen", columnlenConfig);

                // colhidden
                JSONObject colhiddenConfig = new JSONObject(true);
                for (int j = 0; j < dataColumns.size(); j++) {
                    DataColumn dataColumn = dataColumns.get(j);
                    // Only invisible columns get an entry, so a table whose columns are all
                    // visible writes an empty colhidden object.
                    if (!dataColumn.isVisible()) {
                        colhiddenConfig.put(String.valueOf(j), 0);
                    }
                }
                xlgTableConfig.put("colhidden", colhiddenConfig);

                // borderInfo
                JSONObject borderInfoConfig = new JSONObject(true);
                borderInfoConfig.put("rangeType", "range");
                borderInfoConfig.put("borderType", "border-all");
                borderInfoConfig.put("style", "3");
                borderInfoConfig.put("color", "#0000ff");
                JSONObject borderRange = new JSONObject(true);
                // The row span 0..rowCount covers the header at row 0 plus the data rows at
                // 1..rowCount; with 3 data rows it is [0,3]. The column span is 0..columnCount-1.
                borderRange.put("row", new JSONArray(Arrays.asList(0, simpleDataTable.getDataRows().size())));
                borderRange.put("column", new JSONArray(Arrays.asList(0, simpleDataTable.getDataColumns().size() - 1)));
                borderInfoConfig.put("range", borderRange);
                xlgTableConfig.put("borderInfo", borderInfoConfig);

                // dataVerification
                JSONObject dataVerificationConfig = new JSONObject(true);
                for (int j = 0; j < dataColumns.size(); j++) {
                    DataColumn dataColumn = dataColumns.get(j);
                    // Only enum columns get dropdown validation, and the cast relies on every
                    // TypeEnum column being a DataColumnEnum.
                    if (dataColumn.getDataType() == DravedorDataType.TypeEnum) {
                        DataColumnEnum columnEnum = (DataColumnEnum) dataColumn;
                        JSONObject validateRules = new JSONObject(true);
                        validateRules.put("checked", false);
                        validateRules.put("hintShow", false);
                        validateRules.put("hintText", "");
                        validateRules.put("prohibitInput", false);
                        validateRules.put("remote", false);
                        validateRules.put("type", "dropdown");
                        validateRules.put("type2", null);
                        StringBuffer enumBuffer = new StringBuffer();
                        // Each label is appended after a comma and substring(1) drops the first
                        // comma, so items labelled A and B give "A,B".
                        columnEnum.getEnumItems().forEach(enumItem -> enumBuffer.append(",").append(enumItem.getLabel()));
                        validateRules.put("value1", enumBuffer.substring(1));
                        validateRules.put("value2", "");

                        int dataRowCount = simpleDataTable.getDataRows().size();
                        for (int k = 0; k < dataRowCount; k++) {
                            // The key is "row_column", with the row shifted one past the header,
                            // so the first data row of column 2 is "1_2". The same validateRules
                            // object sits under every key, and serialization disables circular
                            // reference detection so each repeat is written in full rather than as
                            // a reference.
                            dataVerificationConfig.put(String.format("%s_%s", k + 1, j), validateRules);
                        }
                    }
                }
                xlgTable.put("dataVerification", dataVerificationConfig);

                // data hangs off the table object, not config. The header row becomes element 0
                // and each data row follows in order.
                JSONArray xlgTableData = new JSONArray();
                xlgTable.put("data", xlgTableData);

                // 表头
                JSONArray headerRow = new JSONArray();
                // Header cells are always text cells ("@" format, type "s") holding the column
                // label, whatever the column's data type.
                for (DataColumn dataColumn : dataColumns) {
                    JSONObject cell = new JSONObject(true);
                    JSONObject ct = new JSONObject(true);
                    ct.put("fa", "@");
                    ct.put("t", "s");
                    cell.put("ct", ct);
                    cell.put("v", dataColumn.getLabel());
                    cell.put("m", dataColumn.getLabel());
                    // 对齐方式
                    Alignment alignment = dataColumn.getAlignment();
                    // Left maps to 1, Right to 2 and Center to 0. Any other alignment leaves ht
                    // absent, while vt is still set to 0.
                    if (alignment == Alignment.Left)
                        cell.put("ht", 1);
                    else if (alignment == Alignment.Right)
                        cell.put("ht", 2);
                    else if (alignment == Alignment.Center)
                        cell.put("ht", 0);
                    cell.put("vt", 0);
                    headerRow.add(cell);
                }
                xlgTableData.add(headerRow);

                // 数据行
                List<GeneralDataRow> dataRows = simpleDataTable.getDataRows();
                for (GeneralDataRow dataRow : dataRows) {
                    JSONArray xlgDataRow = new JSONArray();
                    // Cells are emitted in the row's own cell order, each dispatched on its
                    // column's data type.
                    dataRow.getDataCells().forEach(dataCell -> {
                        DataColumn dataColumn = dataCell.getDataColumn();
                        JSONObject cell = null;
                        // A data type not listed in this chain leaves cell null.
                        if (dataColumn.getDataType() == DravedorDataType.TypeString)
                            cell = toXlgStringCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeLong)
                            cell = toXlgLongCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeDecimal)
                            cell = toXlgDecimalCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeBoolean)
                            cell = toXlgBooleanCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeDate)
                            cell = toXlgDateCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeTime)
                            cell = toXlgTimeCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeDateTime)
                            cell = toXlgDateTimeCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeEnum)
                            cell = toXlgEnumCell(dataCell);
                        else if (dataColumn.getDataType() == DravedorDataType.TypeComponent)
                            cell = toXlgComponentCell(dataCell);

                        // A null cell comes from an unlisted type or an empty date, time or
                        // datetime. It is still added as a null element so later cells keep their
                        // column positions.
                        if (cell != null) {
                            // 对齐方式
                            Alignment alignment = dataColumn.getAlignment();
                            if (alignment == Alignment.Left)
                                cell.put("ht", 1);
                            else if (alignment == Alignment.Right)
                                cell.put("ht", 2);
                            else if (alignment == Alignment.Center)
                                cell.put("ht", 0);
                            cell.put("vt", 0);
                        }

                        xlgDataRow.add(cell);
                    });
                    xlgTableData.add(xlgDataRow);
                }
            } else if (!(dataTable instanceof PartitionDataTable)) {
                // 暂不支持
                throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】类型DataTable暂不支持转换为XLG文件格式", dataTable.getClass().getName()));
            }

            // A partition table reaches here with only name, index, order, isPivotTable and an
            // empty config. Any other non-general table has already thrown.
            xlgJson.add(xlgTable);
        }

        // WriteMapNullValue keeps keys whose value is null, such as "type2" in the validation
        // rules, instead of dropping them.
        return JSON.toJSONString(xlgJson,
                jsonSerializeConfig,
                SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue);
    }

    /**
     * 将框架定义的字符串字段值转换为XLG单元格格式。<br>
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgStringCell(GeneralDataRow.DataCell dataCell) {
        JSONObject cell = new JSONObject(true);
        JSONObject ct = new JSONObject(true);
        ct.put("fa", "@");
        ct.put("t", "s");
        cell.put("ct", ct);
        // The value is used unchanged as both the raw value and the display text, under the "@"
        // format with type "s".
        cell.put("v", dataCell.getValue());
        cell.put("m", dataCell.getValue());
        return cell;
    }

    /**
     * 将框架定义的长整型字段值转换为XLG单元格格式。
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgLongCell(GeneralDataRow.DataCell dataCell) {
        JSONObject cell = new JSONObject(true);
        // The cast relies on a TypeLong column being a DataColumnLong.
        DataColumnLong columnLong = (DataColumnLong) dataCell.getDataColumn();
        JSONObject ct = new JSONObject(true);
        // There are four patterns: showZero with a separator gives "#,##0", showZero alone "0", a
        // separator alone "#,###", and neither "#". With "#" as the last digit, a zero can show as
        // blank.
        if (columnLong.isShowZero()) {
            if (columnLong.isThousandSeperator())
                ct.put("fa", "#,##0");
            else
                ct.put("fa", "0");
        } else {
            if (columnLong.isThousandSeperator())
                ct.put("fa", "#,###");
            else
                ct.put("fa", "#");
        }
        // v holds the raw number, and no m is written, unlike the text cells.
        ct.put("t", "n");
        cell.put("ct", ct);
        cell.put("v", dataCell.getValue());
        return cell;
    }

    /**
     * 将框架定义的小数型字段值转换为XLG单元格格式。<br>
     * <b>注意：百分比格式只在未设置千分位时生效。</b>
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgDecimalCell(GeneralDataRow.DataCell dataCell) {
        JSONObject cell = new JSONObject(true);
        DataColumnDecimal columnDecimal = (DataColumnDecimal) dataCell.getDataColumn();
        BigDecimal value = (BigDecimal) dataCell.getValue();
        JSONObject ct = new JSONObject(true);

        String format;
        if (columnDecimal.isShowZero()) {
            if (columnDecimal.isThousandSeperator())
                format = "#,##0";
            else
                format = "0";
        } else {
            // A nonzero magnitude below one, with decimals displayed, still gets a leading "0"
            // digit. For example, 0.5 with 2 decimals, no showZero and no separator gives "0.##"
            // rather than "#.##".
            if (value.abs().longValue() == 0 && value.compareTo(BigDecimal.ZERO) != 0 && columnDecimal.getDisplayDecimals() > 0) {
                if (columnDecimal.isThousandSeperator())
                    format = "#,##0";
                else
                    format = "0";
            } else {
                if (columnDecimal.isThousandSeperator())
                    format = "#,###";
                else
                    format = "#";
            }
        }

        // 处理小数位数部分
        if (value.compareTo(BigDecimal.ZERO) != 0 && columnDecimal.getDisplayDecimals() > 0) {
            // Decimals are appended only for a nonzero value. With showZero, a separator and 2
            // decimals the pattern is "#,##0.00", while a zero value without showZero keeps plain
            // "#".
            StringBuffer decimalFormatBuffer = new StringBuffer(".");
            String decimalPlaceholder = (columnDecimal.isShowZero() ? "0" : "#");
            for (int i = 0; i < columnDecimal.getDisplayDecimals(); i++)
                decimalFormatBuffer.append(decimalPlaceholder);
            format = format + decimalFormatBuffer.toString();
        }

        // Currency puts the symbol directly before the pattern, as in "￥#,##0.00". Account adds "*
        // " after it, as in "$* 0.00". CurrencySymbol.None or any other currency type adds
        // nothing.
        if (columnDecimal.getCurrencyType() == DataColumnDecimal.CurrencyType.Currency && columnDecimal.getCurrencySymbol() != DataColumnDecimal.CurrencySymbol.None) {
            if (columnDecimal.getCurrencySymbol() == DataColumnDecimal.CurrencySymbol.RMB)
                format = "￥" + format;
            else if (columnDecimal.getCurrencySymbol() == DataColumnDecimal.CurrencySymbol.Dollar)
                format = "$" + format;
        } else if (columnDecimal.getCurrencyType() == DataColumnDecimal.CurrencyType.Account) {
            if (columnDecimal.getCurrencySymbol() == DataColumnDecimal.CurrencySymbol.RMB)
                format = "￥* " + format;
            else if (columnDecimal.getCurrencySymbol() == DataColumnDecimal.CurrencySymbol.Dollar)
                format = "$* " + format;
        }

        // "%" is appended last, after any currency prefix, and only when the thousand separator is
        // off.
        if (columnDecimal.isPercentage() && !columnDecimal.isThousandSeperator())
            format = format + "%";

        ct.put("fa", format);
        ct.put("t", "n");
        cell.put("ct", ct);
        // v keeps the BigDecimal itself, so the registered DecimalSerializer decides its text
        // form.
        cell.put("v", value);
        return cell;
    }

    /**
     * 将框架定义的布尔字段值转换为XLG单元格格式。<br>
     * 暂时以字符串方式输出
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgBooleanCell(GeneralDataRow.DataCell dataCell) {
        JSONObject cell = new JSONObject(true);
        // Unboxing to boolean relies on the cell holding a Boolean.
        boolean value = (boolean) dataCell.getValue();
        DataColumnBoolean dataColumnBoolean = (DataColumnBoolean) dataCell.getDataColumn();
        JSONObject ct = new JSONObject(true);
        ct.put("fa", "@");
        ct.put("t", "s");
        cell.put("ct", ct);
        // v is always "true" or "false". m uses the column's custom text for that value when it is
        // not blank, so false with textFalse "No" shows "No" while v stays "false".
        cell.put("v", Boolean.toString(value));
        if ((value && StringUtils.isBlank(dataColumnBoolean.getTextTrue())) || (!value && StringUtils.isBlank(dataColumnBoolean.getTextFalse())))
            cell.put("m", Boolean.toString(value));
        else
            cell.put("m", value ? dataColumnBoolean.getTextTrue() : dataColumnBoolean.getTextFalse());
        return cell;
    }

    /**
     * 将框架定义的日期字段值转换为XLG单元格格式。
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgDateCell(GeneralDataRow.DataCell dataCell) {
        // Empty means null or the very instance returned by dateNull, compared by reference;
        // either case yields a null cell.
        Date date = (Date) dataCell.getValue();
        // 日期空不输出单元格
        if (date == null || date == SysDateHelper.dateNull())
            return null;
        JSONObject cell = new JSONObject(true);
        DataColumnDate dataColumnDate = (DataColumnDate) dataCell.getDataColumn();
        JSONObject ct = new JSONObject(true);
        ct.put("fa", dataColumnDate.getDisplayFormat());
        ct.put("t", "d");
        cell.put("ct", ct);
        // v is the day count from the fixed origin date in the code, so the day after the origin
        // gives 1. m is the text in the column's display format.
        cell.put("v", ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), date.toLocalDate()));
        // A new SimpleDateFormat per call means no formatter instance is shared between threads,
        // since SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dataColumnDate.getDisplayFormat());
        cell.put("m", dateFormat.format(date));
        return cell;
    }

    /**
     * 将框架定义的时间字段值转换为XLG单元格格式。<br>
     * v和m都使用格式化后的时间字符串
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgTimeCell(GeneralDataRow.DataCell dataCell) {
        // As with dates, only null or the exact timeNull instance, by reference, counts as empty.
        Time time = (Time) dataCell.getValue();
        // 时间空不输出单元格
        if (time == null || time == SysTimeHelper.timeNull())
            return null;

        JSONObject cell = new JSONObject(true);
        DataColumnTime dataColumnTime = (DataColumnTime) dataCell.getDataColumn();
        JSONObject ct = new JSONObject(true);
        ct.put("fa", dataColumnTime.getDisplayFormat());
        ct.put("t", "d");
        cell.put("ct", ct);

        // Unlike date cells, v is the formatted text rather than a number, so v and m are
        // identical.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dataColumnTime.getDisplayFormat());
        cell.put("v", dateFormat.format(time));
        cell.put("m", dateFormat.format(time));
        return cell;
    }

    /**
     * 将框架定义的日期时间字段值转换为XLG单元格格式。
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgDateTimeCell(GeneralDataRow.DataCell dataCell) {
        // Only null or the exact dateTimeNull instance, by reference, counts as empty.
        Timestamp dateTime = (Timestamp) dataCell.getValue();
        // 日期时间空不输出单元格
        if (dateTime == null || dateTime == SysDateTimeHelper.dateTimeNull())
            return null;

        JSONObject cell = new JSONObject(true);
        DataColumnDateTime dataColumnDateTime = (DataColumnDateTime) dataCell.getDataColumn();
        JSONObject ct = new JSONObject(true);
        ct.put("fa", dataColumnDateTime.getDisplayFormat());
        ct.put("t", "d");
        cell.put("ct", ct);
        // v is the Timestamp itself, which the shared config writes as "yyyy-MM-dd HH:mm:ss". m
        // follows the column's format, so the two texts can differ.
        cell.put("v", dateTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat(dataColumnDateTime.getDisplayFormat());
        cell.put("m", dateFormat.format(dateTime));
        return cell;
    }

    /**
     * 将框架定义的枚举字段值转换为XLG单元格格式。
     *
     * @param dataCell 框架定义的单元格
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgEnumCell(GeneralDataRow.DataCell dataCell) {
        JSONObject cell = new JSONObject(true);
        DataColumnEnum columnEnum = (DataColumnEnum) dataCell.getDataColumn();
        JSONObject ct = new JSONObject(true);
        ct.put("fa", "@");
        ct.put("t", "s");
        cell.put("ct", ct);
        // The stored value is unboxed to int and used to look up a label. Both v and m hold that
        // label, not the stored number.
        cell.put("v", columnEnum.getItemLabel((int) dataCell.getValue()));
        cell.put("m", columnEnum.getItemLabel((int) dataCell.getValue()));
        return cell;
    }

    /**
     * 将框架定义的组件字段值转换为XLG单元格格式。<br>
     * 按字符串格式输出。
     *
     * @param dataCell 单元格值
     * @return XLG格式的单元格
     */
    private static JSONObject toXlgComponentCell(GeneralDataRow.DataCell dataCell) {
        JSONObject cell = new JSONObject(true);
        JSONObject ct = new JSONObject(true);
        ct.put("fa", "@");
        ct.put("t", "s");
        cell.put("ct", ct);
        // The value is written unconverted, so its JSON form depends on its runtime type.
        cell.put("v", dataCell.getValue());
        cell.put("m", dataCell.getValue());
        return cell;
    }

    /**
     * Demo that builds one table with one column of each listed type except component, fills one
     * row and prints the resulting JSON.
     */
    public static void main(String[] args) {
        // 创建数据集
        DataSet dataSet = new DataSet();
        // 创建数据表
        GeneralDataTable dataTable = dataSet.createSimpleDateTable("Student");
        // 创建可显示列
        dataTable.createStringDataColumn("A", "String", 20);
        // Column names A to H become the keys used by setCellValue below; the second argument is
        // the label written to the header row.
        dataTable.createLongDataColumn("B", "Long");
        dataTable.createDecimalDataColumn("C", "Decimal", 2);
        dataTable.createDateDataColumn("D", "Date");
        dataTable.createTimeDataColumn("E", "Time");
        dataTable.createDateTimeDataColumn("F", "DateTime");
        dataTable.createBooleanDataColumn("G", "Boolean");
        Map<String, Integer> enumItems = new LinkedHashMap<>();
        enumItems.put("男", 0);
        enumItems.put("女", 1);
        // Enum items are given in a LinkedHashMap, so their insertion order is also the order of
        // the dropdown list.
        dataTable.createEnumDataColumn("H", "Enum", enumItems);

        // 创建数据行
        GeneralDataRow dataRow = dataTable.createDataRow();
        dataRow.setCellValue("A", "1001");
        dataRow.setCellValue("B", 20);
        dataRow.setCellValue("C", BigDecimal.TEN);
        // Date, time and datetime get their null sentinels, so those three cells come out as null
        // elements in the data row.
        dataRow.setCellValue("D", SysDateHelper.dateNull());
        dataRow.setCellValue("E", SysTimeHelper.timeNull());
        dataRow.setCellValue("F", SysDateTimeHelper.dateTimeNull());
        dataRow.setCellValue("G", false);
        // Enum cells store an int, which toXlgEnumCell turns into a label through getItemLabel.
        dataRow.setCellValue("H", 0);

        String xlgJson = DataSetUtils.transform2xlg(dataSet);
        System.out.println(xlgJson);
    }
}
