/*
 * Spring configuration for the domain web layer: it puts AccessTokenValidate in front of every
 * path under /os/domain, which covers both controllers, and defines a RestTemplate bean for
 * outgoing HTTP calls. That template uses an Apache HttpClient with 5-second connect and pool-wait
 * timeouts. It also receives a fastjson converter whose serializers format SQL date and time
 * types, BigDecimal, and the classes of the helpers' null date and time values.
 */
package dravedor.os.web.interceptor;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.handler.MappedInterceptor;

@Configuration
public class DomainWebConfigurer implements WebMvcConfigurer {

    public static final String MAPPING = "/os/domain";

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new MappedInterceptor(new String[] { MAPPING + "/**" }, new AccessTokenValidate()));
    }

    @Bean
    public RestTemplate restTemplate() {
        // Both limits are 5000 ms, one for opening a connection and one for obtaining a connection
        // from the client's pool; no socket read timeout is set here.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000).setConnectionRequestTimeout(5000).build();
        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        RestTemplate restTemplate = new RestTemplate(httpRequestFactory);

        FastJsonConfig fastJsonConfig = new FastJsonConfig();

        SerializeConfig serializeConfig =  new SerializeConfig();
        // Each java.sql type is keyed separately: Date is written as year-month-day only, Time as
        // hours:minutes:seconds, and Timestamp as both.
        SimpleDateFormatSerializer dateSerializer = new SimpleDateFormatSerializer("yyyy-MM-dd");
        serializeConfig.put(Date.class, dateSerializer);    // 日期格式化

        SimpleDateFormatSerializer timeSerializer = new SimpleDateFormatSerializer("HH:mm:ss");
        serializeConfig.put(Time.class, timeSerializer);

        SimpleDateFormatSerializer timestampSerializer = new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss");
        serializeConfig.put(Timestamp.class, timestampSerializer);

        // 系统定义的 高精度类型序列化
        DecimalSerializer decimalSerializer = new DecimalSerializer();
        serializeConfig.put(BigDecimal.class, decimalSerializer);

        // 系统定义的 DateTime空值序列化
        serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());

        fastJsonConfig.setSerializeConfig(serializeConfig);

        // Repeated references to one object are written out in full instead of as $ref markers,
        // and fields holding null are written as null rather than omitted.
        fastJsonConfig.setSerializerFeatures(SerializerFeature.DisableCircularReferenceDetect,   // 禁止对象循环引用
                                                SerializerFeature.WriteMapNullValue);      // 是否输出值为null的字段
        FastJsonHttpMessageConverter fastJsonHttpMessageConverter = new FastJsonHttpMessageConverter();
        fastJsonHttpMessageConverter.setFastJsonConfig(fastJsonConfig);
        // Added at the end of the converter list, so converters already registered by RestTemplate
        // are tried first for a matching media type.
        restTemplate.getMessageConverters().add(fastJsonHttpMessageConverter);

        return restTemplate;
    }
}
