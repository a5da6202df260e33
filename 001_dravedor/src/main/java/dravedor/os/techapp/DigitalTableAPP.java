/*
 * Client for a form application on the master domain, reached over HTTP with a token made from the
 * current user's id. The static initializer builds a shared client with 60 s timeouts and a base
 * URL from the master domain's IP and a rewritten port. Query methods fetch JSON whose "content"
 * field is parsed, either into a DataSet by deserializer or into an Xlg by XlgFactory.
 * updateFormData splits a change into head and detail maps, and each non-empty one is sent as its
 * own POST. Every request calls UserSession.current(), so a user session must be present on the
 * calling thread.
 */
package dravedor.os.techapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.DravedorOSUtils;
import dravedor.os.xlg.Xlg;
import dravedor.os.xlg.XlgFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 数字表应用APP
 *
 */
public final class DigitalTableAPP {

    /**
     * Built once at class load with 60000 ms connect and socket timeouts, and shared by all
     * requests.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Fixed at class load from the master domain as it was then; it is not recomputed later.
     */
    private static String baseUrl;

    static {
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000).build();
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

        DomainInfo masterDomain = DomainUtils.getMasterDomain();
        baseUrl = String.format("http://%s:%s/MIX/web/apps/dravedor.os.form", masterDomain.getIp(),
                String.valueOf(masterDomain.getPort()).substring(0, 2) + "000");
    }

    /**
     * Gets one form instance by id. It returns null when the response body is blank; otherwise the
     * "content" string is turned into a DataSet.
     */
    public static DataSet queryFormData(String instanceId) {
        Objects.requireNonNull(instanceId, "表单实例编号为空");

        String url = baseUrl + "/Bill/BillData?formInstanceId=" + instanceId;
        String response = httpGet(url);
        if (StringUtils.isNotBlank(response)) {
            JSONObject responseJson = JSON.parseObject(response);
            String content = responseJson.getString("content");
            return deserializer(content);
        }
        return null;
    }

    /**
     * 查询表单数据
     *
     * @param formName   表单名称(必填)
     * @param conditions 查询参数集合(可为null)
     * @return 表单数据集合
     */
    public static DataSet queryFormData(String formName, Map<String, Object> conditions) {
        // A null conditions map is replaced by an empty one, so the POST body is then "{}".
        Objects.requireNonNull(formName, "表单名称不允许为空");

        if (conditions == null) {
            conditions = new HashMap<>();
        }
        // The form name is URL-encoded as UTF-8, so names with non-ASCII characters survive in the
        // query string.
        String url = baseUrl + String.format("/Bill/getFormBillData?formName=%s", URLEncoder.encode(formName, StandardCharsets.UTF_8));
        JSONObject conditionJSON = new JSONObject(conditions);
        // Unlike httpGet, httpPost takes the token as an argument, so it is generated here from
        // the current user.
        String response = httpPost(url, DravedorOSUtils.generateToken(UserSession.current().getUserId()),
                conditionJSON.toJSONString());
        if (StringUtils.isNotBlank(response)) {
            JSONObject responseJson = JSON.parseObject(response);
            String content = responseJson.getString("content");
            return deserializer(content);
        }
        return null;
    }

    /**
     * Same request and response pattern as queryFormData by id, but "content" is handed to
     * XlgFactory.parseXlg instead of the DataSet deserializer.
     */
    public static Xlg loadFormInstanceXlg(String instanceId) {
        String url = baseUrl + "/Bill/FormInstanceXlg?formInstanceId=" + instanceId;
        String response = httpGet(url);
        if (StringUtils.isNotBlank(response)) {
            JSONObject responseJson = JSON.parseObject(response);
            String content = responseJson.getString("content");
            return XlgFactory.parseXlg(content);
        }
        return null;
    }

    /**
     * Head and detail updates are separate requests sent head first; if the detail request fails,
     * the head change has already been sent. A null or empty map skips its request.
     */
    public static void updateFormData(String instanceId, Map<String, String> header, Map<String, String> body) {
        Objects.requireNonNull(instanceId, "表单实例编号不允许为空");

        if (header != null && !header.isEmpty()) {
            // Each single-instance map is wrapped under its instance id to fit the batch format
            // that updateBillHead and updateBillDetail accept.
            Map<String, Map<String, String>> updateHeader = new HashMap<>();
            updateHeader.put(instanceId, header);
            updateBillHead(updateHeader);
        }

        if (body != null && !body.isEmpty()) {
            Map<String, Map<String, String>> updateBody = new HashMap<>();
            updateBody.put(instanceId, body);
            updateBillDetail(updateBody);
        }

    }

    /**
     * 修改表单头数据
     *
     * @param updateBills 更新表单数据
     */
    private static void updateBillHead(Map<String, Map<String, String>> updateBills) {
        String url = baseUrl + "/Bill/updateBillHead";
        JSONArray bills = new JSONArray();
        // For header {"name":"A"} on instance "I1", the payload is
        // [{"formInstanceId":"I1","head":[{"id":"name","value":"A"}]}].
        for (String formInstanceId : updateBills.keySet()) {
            JSONObject bill = new JSONObject();

            Map<String, String> head = updateBills.get(formInstanceId);
            JSONArray headFields = new JSONArray();
            for (String fieldName : head.keySet()) {
                JSONObject headField = new JSONObject();
                headField.put("id", fieldName);
                headField.put("value", head.get(fieldName));
                headFields.add(headField);
            }

            bill.put("formInstanceId", formInstanceId);
            bill.put("head", headFields);
            bills.add(bill);
        }
        // The response body is ignored; failure shows only as an exception thrown by httpPost.
        httpPost(url, DravedorOSUtils.generateToken(UserSession.current().getUserId()), bills.toJSONString());
    }

    /**
     * 修改表单体数据
     *
     * @param updateBillDetails 更新的数据
     */
    private static boolean updateBillDetail(Map<String, Map<String, String>> updateBillDetails) {
        String url = baseUrl + "/Bill/updateBillDetail";
        JSONArray bills = new JSONArray();
        // Builds the same payload shape as updateBillHead, with the field list under "detail"
        // instead of "head".
        for (String formInstanceId : updateBillDetails.keySet()) {
            JSONObject bill = new JSONObject();

            Map<String, String> detail = updateBillDetails.get(formInstanceId);
            JSONArray detailFields = new JSONArray();
            for (String fieldName : detail.keySet()) {
                JSONObject detailField = new JSONObject();
                detailField.put("id", fieldName);
                detailField.put("value", detail.get(fieldName));
                detailFields.add(detailField);
            }

            bill.put("formInstanceId", formInstanceId);
            bill.put("detail", detailFields);
            bills.add(bill);
        }
        httpPost(url, DravedorOSUtils.generateToken(UserSession.current().getUserId()), bills.toJSONString());

        // Returns true whenever httpPost returns; request failures reach the caller as exceptions
        // instead.
        return true;
    }

    /**
     * The token header is generated from the current session's user id on every call.
     */
    private static String httpGet(String url) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            // On status 200 the body is read as UTF-8, and a missing entity yields null, which
            // callers treat like a blank response.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                return entity == null ? null : EntityUtils.toString(entity, "utf-8");
            }
            // A non-200 status raises a RuntimeException whose message includes the URL and the
            // response body.
            throw new RuntimeException(String.format("请求综合域表单应用错误：%s %s", url, EntityUtils.toString(response.getEntity())));
        } catch (IOException e) {
            throw new RuntimeException(String.format("请求综合域表单应用错误：%s", url), e);
        }
    }

    /**
     * Sends requestBody as UTF-8 JSON with the given token header. It returns the 200 body, or
     * null if that response has no entity.
     */
    private static String httpPost(String url, String token, String requestBody) {
        HttpPost request = new HttpPost(url);
        StringEntity params = new StringEntity(requestBody, "utf-8");
        request.addHeader("content-type", "application/json");
        request.addHeader("token", token);
        request.setEntity(params);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                return entity == null ? null : EntityUtils.toString(entity, "utf-8");
            }
            // Non-200 responses raise an ERPException with the URL and response body; IO failures
            // below are reported with the URL and the exception message.
            throw new ERPException(String.format("请求综合域表单应用错误：%s %s", url, EntityUtils.toString(response.getEntity())));
        } catch (IOException e) {
            String msg = "request url=" + url + ", exception, msg=" + e.getMessage();
            throw new ERPException(msg);
        }
    }

    /**
     * Reads only the first entry of "dataTables" and returns null when that array is empty.
     * Columns are created from the schema, then one row per "data" object. Any exception along the
     * way, such as a missing key or a null column type in the switch, is rethrown as an
     * ERPException with the parse-error message.
     */
    private static DataSet deserializer(String dataString) {
        try {
            JSONObject dataJSON = JSONObject.parseObject(dataString);
            JSONArray dataTables = dataJSON.getJSONArray("dataTables");
            if (dataTables.size() <= 0) {
                return null;
            }

            JSONObject dataTable = dataTables.getJSONObject(0);
            JSONObject schema = dataTable.getJSONObject("schema");
            JSONArray columns = schema.getJSONArray("columns");

            String name = schema.getString("name");
            DataSet dataSet = new DataSet();
            GeneralDataTable simpleDateTable = dataSet.createSimpleDateTable(name);

            for (int i = 0; i < columns.size(); i++) {
                JSONObject column = columns.getJSONObject(i);

                String type = column.getString("type");
                String columnName = column.getString("name");
                String label = column.getString("label");
                // Reads as 0 when the column has no "stringSize", because getIntValue defaults to
                // 0.
                int stringSize = column.getIntValue("stringSize");

                // Types not listed here fall through with no column created.
                switch (type) {
                    case "String":
                        simpleDateTable.createStringDataColumn(columnName, label, stringSize);
                        break;
                    case "Enum":
                        Map<String, Integer> enumItems = new HashMap<>();
                        JSONArray enumItemArray = column.getJSONArray("enumItems");
                        for (int j = 0; j < enumItemArray.size(); j++) {
                            JSONObject enumItem = enumItemArray.getJSONObject(j);
                            // Maps each enum item's name to its integer value; if two items share
                            // a name, the later one wins.
                            enumItems.put(enumItem.getString("name"), enumItem.getInteger("value"));
                        }
                        simpleDateTable.createEnumDataColumn(columnName, label, enumItems);
                        break;
                    case "Date":
                        simpleDateTable.createDateDataColumn(columnName, label);
                        break;
                    case "Time":
                        simpleDateTable.createTimeDataColumn(columnName, label);
                        break;
                    case "DateTime":
                        simpleDateTable.createDateTimeDataColumn(columnName, label);
                        break;
                    case "Decimal":
                        // Reads as 0 when the column has no "numOfDecimals".
                        int numOfDecimals = column.getIntValue("numOfDecimals");
                        simpleDateTable.createDecimalDataColumn(columnName, label, numOfDecimals);
                        break;
                    case "Long":
                        simpleDateTable.createLongDataColumn(columnName, label);
                        break;
                    case "Boolean":
                        simpleDateTable.createBooleanDataColumn(columnName, label);
                        break;
                }
            }

            JSONArray datas = dataTable.getJSONArray("data");
            for (int i = 0; i < datas.size(); i++) {
                JSONObject data = datas.getJSONObject(i);
                GeneralDataRow dataRow = simpleDateTable.createDataRow();
                // Each key of a row object is used as a column name and its raw JSON value is
                // passed on unconverted.
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    dataRow.setCellValue(entry.getKey(), entry.getValue());
                }
            }
            return dataSet;

        } catch (Exception e) {
            throw new ERPException("表单数据解析错误", e);
        }
    }

}
