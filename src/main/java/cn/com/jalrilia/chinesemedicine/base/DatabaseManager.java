package cn.com.jalrilia.chinesemedicine.base;

import android.content.Context;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.Collection;
import java.util.List;

/**
 * The app's one LiteOrm database (cities and provinces), opened by StdpApplication.
 */
public class DatabaseManager {

    private static final String DB_NAME = "chinesemedicine.db";
    private static DatabaseManager instance;
    private static LiteOrm liteOrm;

    private DatabaseManager() {
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (liteOrm == null) {
            liteOrm = LiteOrm.newSingleInstance(context, DB_NAME);
        }
    }

    public static LiteOrm getLiteOrm() {
        return liteOrm;
    }

    public <T> int insertAll(Collection<T> list) {
        return liteOrm.insert(list);
    }

    public <T> List<T> getQueryByWhere(Class<T> cla, String field, Object[] value) {
        return liteOrm.query(new QueryBuilder<>(cla).where(field + "=?", value));
    }

    public <T> List<T> getQueryByWhere(QueryBuilder<T> qb) {
        return liteOrm.query(qb);
    }
}
