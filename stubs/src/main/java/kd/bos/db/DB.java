package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform: runs the one SQL form the sources use,
 * "update &lt;table&gt; set f&lt;field&gt; = '&lt;v&gt;' where fid in (&lt;ids&gt;)", on the in-memory store:
 * the field is set on the stored objects or entry rows with those ids.
 */
public final class DB {

    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+\\S+\\s+set\\s+f(\\w+)\\s*=\\s*'([^']*)'\\s+where\\s+fid\\s+in\\s*\\(([^)]*)\\)\\s*");

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        Matcher matcher = UPDATE.matcher(sql);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("SQL form not supported by the stand-in: " + sql);
        }
        List<Object> ids = new ArrayList<>();
        for (String id : matcher.group(3).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(DataStore.key(id.trim()));
            }
        }
        return DataStore.update(matcher.group(1), matcher.group(2), ids) > 0;
    }
}
