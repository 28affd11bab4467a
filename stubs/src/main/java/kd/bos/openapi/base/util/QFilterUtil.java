package kd.bos.openapi.base.util;

import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: QFilter helpers of the open API. */
public class QFilterUtil {

    /** A plain filter "field cp value". */
    public static class Filter extends QFilter {

        private static final long serialVersionUID = 1L;

        public Filter(String property, String cp, Object value) {
            super(property, cp, value);
        }
    }
}
