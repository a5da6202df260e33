/*
 * Sends HTTP requests to a named domain service and returns the typed response body. A single
 * shared RestTemplate is built once in the static block. It has connect and pool timeouts of 5 s,
 * a 30 s socket timeout, and a fastjson converter with fixed date, time, decimal and null-sentinel
 * serializers. Both callService (POST) and get resolve the domain through DomainUtils.getDomain,
 * build the URL from its ip and port, and send its access token in a header. They reject any
 * status other than 200.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;
import dravedor.os.domain.DomainInfo;
import dravedor.os.web.model.Request;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class DomainServiceCall {
    /**
     * Shared by all threads and calls; it is set once in the static initializer before any method
     * can run.
     */
    private static RestTemplate restTemplate;
    static {
        // 设置请求超时时间
        RequestConfig requestConfig=RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000).setSocketTimeout(30000).build();
        // The client uses the timeout config above as its default for every request made through
        // the factory.
        CloseableHttpClient httpClient= HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        HttpComponentsClientHttpRequestFactory httpRequestFactory=new HttpComponentsClientHttpRequestFactory(httpClient);

        //创建RestTemplate实例
        restTemplate = new RestTemplate(httpRequestFactory);

        // These serializers apply only when the fastjson converter is the one chosen for a body.
        FastJsonConfig fastJsonConfig = new FastJsonConfig();
        SerializeConfig serializeConfig = new SerializeConfig();
        // Each java.sql date type gets a fixed text format, so a Timestamp is written as
        // "yyyy-MM-dd HH:mm:ss" rather than as epoch milliseconds.
        serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
        serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
        serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
        serializeConfig.put(BigDecimal.class, new DecimalSerializer());

        // The classes of the null-sentinel values returned by the three helpers are mapped to
        // DateTimeNullSerializer, so those sentinels are not written like ordinary dates.
        serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
        fastJsonConfig.setSerializeConfig(serializeConfig);
        // WriteMapNullValue keeps null fields in the JSON, and disabling circular-reference
        // detection writes repeated objects in full instead of as "$ref" references.
        fastJsonConfig.setSerializerFeatures(SerializerFeature.DisableCircularReferenceDetect,SerializerFeature.WriteMapNullValue);
        FastJsonHttpMessageConverter fastJsonHttpMessageConverter = new FastJsonHttpMessageConverter();
        fastJsonHttpMessageConverter.setFastJsonConfig(fastJsonConfig);
        // The converter is appended after RestTemplate's defaults, and RestTemplate uses the first
        // converter that accepts a type, so the defaults are consulted before it.
        restTemplate.getMessageConverters().add(fastJsonHttpMessageConverter);
    }

    //post 指定domainName 业务请求 domain服务
    public static <T> T callService(String domainName, String uri, Request request, Class<T> responseType) {
        // A null domain is turned into an ERPException here so that the URL is never built from a
        // missing domain.
        DomainInfo domain = DomainUtils.getDomain(domainName);
        if (domain == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域【%s】不存在", domainName));
        }
        String url = String.format("http://%s:%s/DravedorERP/web%s", domain.getIp(), domain.getPort(), uri);
        HttpHeaders requestHeaders = new HttpHeaders();
        // The domain's own access token is sent with every call to that domain.
        requestHeaders.add("access_token", domain.getAccessToken());
        requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<?> httpEntity = new HttpEntity(request, requestHeaders);
        // RestTemplate's default error handler already throws on 4xx and 5xx responses, so the
        // check below only catches other non-200 codes such as 201 or 204.
        ResponseEntity<T> responseEntity = restTemplate.postForEntity(url, httpEntity, responseType);
        if(responseEntity.getStatusCodeValue() != 200) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("域【%s】服务【%s】调用错误：httpStatusCode=%s", domainName, uri, responseEntity.getStatusCodeValue()));
        }
        // The body can be null when the response has no content.
        return responseEntity.getBody();
    }

    //get 指定domainName 业务请求 domain服务
    public static <T> T get(String domainName, String uri, Class<T> responseType) {
        DomainInfo domain = DomainUtils.getDomain(domainName);
        if (domain == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域【%s】不存在", domainName));
        }
        String url = String.format("http://%s:%s/DravedorERP/web%s", domain.getIp(), domain.getPort(), uri);

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.add("access_token", domain.getAccessToken());

        // The entity carries only headers, so no content type is set for this GET.
        HttpEntity<?> httpEntity = new HttpEntity(requestHeaders);
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity,  responseType);
        if(responseEntity.getStatusCodeValue() != 200) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("域【%s】服务【%s】调用错误：httpStatusCode=%s", domainName, uri, responseEntity.getStatusCodeValue()));
        }
        return responseEntity.getBody();
    }
}
