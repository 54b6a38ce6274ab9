/*
 * Mutable holder whose map an interceptor fills with extra payload fields.
 */
package tv.melsadex.logger;

import java.util.HashMap;
import java.util.Map;

public class MultipartForm {

    public Map map = new HashMap();

}
