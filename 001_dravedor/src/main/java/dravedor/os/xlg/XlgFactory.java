/*
 * Builds workbooks backed by DefaultXlg, either empty or parsed from JSON text holding title and
 * content.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONObject;

public class XlgFactory {

    public static Xlg parseXlg(String xlgJson) {
        JSONObject xlgData = JSONObject.parseObject(xlgJson);
        return new DefaultXlg(xlgData);
    }

    public static Xlg createXlg() {
        return new DefaultXlg();
    }

}
