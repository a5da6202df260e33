package dravedor.os.web.model;

/**
 * 域服务请求数据模型
 */
public class Request {
}
