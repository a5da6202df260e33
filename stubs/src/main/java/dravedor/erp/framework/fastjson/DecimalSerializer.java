// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.fastjson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

/** Writes a BigDecimal as a plain JSON number (no exponent). */
public class DecimalSerializer implements ObjectSerializer {
	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
			throws IOException {
		if (object == null)
			serializer.getWriter().writeNull();
		else
			serializer.getWriter().write(((BigDecimal) object).toPlainString());
	}
}
