/*
 * Finds callable functions for query condition values and runs them by name. On first use, the
 * lazily created singleton asks ObjectContainer for the QueryConditionMethod implementation and
 * records each public method outside Object that takes and returns only strings. executeMethod
 * then resolves each argument as a quoted literal, null, or a nested #(...) call, and invokes the
 * recorded method by reflection on a fresh instance. Nested calls are split with
 * SQLQueryBuilder.splitConditionValue and evaluated recursively before the outer call.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行自定义method的工具类
 * 
 */
class QueryConditionMethodManager {

    private static Logger logger = Logger.getLogger(QueryConditionMethodManager.class);

    private static QueryConditionMethodManager manager;

    private Map<String, QueryWhereMethodDefinition> methods;

    private QueryConditionMethodManager() {
        methods = initMethods();
    }

    /**
     * 获取单例
     *
     * @return {@code QueryConditionMethodManager}
     */
    public static synchronized QueryConditionMethodManager getInstance() {
        // getInstance is synchronized, so concurrent first calls build the method table once; the
        // table is not rebuilt afterwards.
        if (manager == null) {
            manager = new QueryConditionMethodManager();
        }
        return manager;
    }

    /**
     * Registration record: the lookup name, the implementation class to instantiate, the
     * reflective method name, and the parameter count used both to match calls and to rebuild the
     * String-only signature.
     */
    private class QueryWhereMethodDefinition {
        private String methodName;
        private Class<?> instance;
        private String method;
        private int argLength;

    }

    /**
     * 从容器中获取实现类，并注册其中的自定义方法
     */
    @SuppressWarnings("rawtypes")
    private Map<String, QueryWhereMethodDefinition> initMethods() {
        Map<String, QueryWhereMethodDefinition> map = new HashMap<String, QueryWhereMethodDefinition>();
        QueryConditionMethod queryWhereMethod = ObjectContainer.getInstance(QueryConditionMethod.class);
        // Without a registered implementation the table stays empty, so every later call returns
        // null.
        if (queryWhereMethod == null) {
            logger.warn("未注册QueryWhereMethod实现类");
            return map;
        }
        Class<?> queryWhereMethodClass = queryWhereMethod.getClass();
        Method[] classMethods = queryWhereMethodClass.getMethods();
        logger.info(String.format("容器中为QueryWhereMethod接口注册的实现类为：%s", queryWhereMethodClass.getName()));
        if (classMethods != null && classMethods.length > 0) {
            // Static and instance methods both pass this filter, and zero-argument methods such as
            // today qualify because the parameter loop is skipped.
            for (Method method : classMethods) {
                // 是否满足条件的自定义方法
                boolean meetMethod = true;
                // 方法是否非Object方法，且为public，且返回值为String
                if (method.getDeclaringClass() == Object.class
                        || !Modifier.isPublic(method.getModifiers())
                        || method.getReturnType() != String.class) {
                    meetMethod = false;
                } else {
                    Class[] parameterTypes = method.getParameterTypes();
                    // 所有的方法的参数必须为String
                    if (parameterTypes != null && parameterTypes.length > 0) {
                        for (Class<?> paramsClass : parameterTypes) {
                            if (paramsClass != String.class) {
                                meetMethod = false;
                                break;
                            }
                        }
                    }
                }
                if (meetMethod) {
                    QueryWhereMethodDefinition conditionMethod = new QueryWhereMethodDefinition();
                    conditionMethod.methodName = method.getName();
                    conditionMethod.instance = queryWhereMethodClass;
                    conditionMethod.method = method.getName();
                    conditionMethod.argLength = method.getParameterTypes().length;
                    // Methods are keyed by name only, so among overloads with the same name just
                    // one survives, and which one depends on the order getMethods returns.
                    map.put(conditionMethod.methodName, conditionMethod);
                    logger.info(String.format("在QueryWhereMethodManager中注册自定义方法：%s", conditionMethod.methodName));
                }
            }
        }
        return map;
    }


    /**
     * 从容器注册的实现类中执行自定义方法
     *
     * @param key  自定义方法名
     * @param args 自定义方法名参数列表
     * @return 自定义方法执行后返回值
     */
    public String executeMethod(String key, String[] args) {
        if (methods == null) {
            return "";
        }
        QueryWhereMethodDefinition method = methods.get(key);

        String result = null;
        // A missing name or a wrong argument count returns null without invoking anything.
        if (method != null && args.length == method.argLength) {
            try {
                for (int i = 0; i < args.length; i++) {
                    // Arguments are rewritten in place in the caller's array: 'abc' becomes abc,
                    // and the text null becomes a Java null.
                    if (args[i].startsWith("'") && args[i].endsWith("'")) {
                        args[i] = args[i].substring(1, args[i].length() - 1);
                    } else if ("null".equals(args[i])) {
                        args[i] = null;
                    } else if (args[i].startsWith("#(") && args[i].endsWith(")")) {
                        // #(concat,'a','b') yields the name concat and the argument text 'a','b',
                        // which is split and passed to a recursive executeMethod whose result
                        // replaces this argument.
                        String nestMethod = args[i].substring(2, args[i].length() - 1);
                        String nestMethodName;
                        String nestMethodArgText = "";
                        if (nestMethod.indexOf(",") != -1) {
                            nestMethodName = nestMethod.substring(0, nestMethod.indexOf(",")).trim();
                            nestMethodArgText = nestMethod.substring(nestMethod.indexOf(",") + 1);
                        } else {
                            nestMethodName = nestMethod.trim();
                        }
                        List<String> argsList = SQLQueryBuilder.splitConditionValue(nestMethodArgText);
                        args[i] = executeMethod(nestMethodName, argsList.toArray(new String[argsList.size()]));
                    }
                }
                List<Class<String>> paramsType = new ArrayList<Class<String>>();
                for (int i = 0; i < method.argLength; i++) {
                    paramsType.add(String.class);
                }
                // A parameter list of argLength String classes finds the method again. newInstance
                // needs an accessible no-argument constructor, and any reflection or argument
                // error is wrapped in an ERPException naming the function.
                result = (String) method.instance.getMethod(method.method,
                        paramsType.toArray(new Class[paramsType.size()])).invoke(method.instance.newInstance(), args);
            } catch (Exception e) {
                throw new ERPException(String.format("查询条件函数【%s】执行错误", key), e);
            }

        } else {
            return result;
        }
        return result;
    }
}
