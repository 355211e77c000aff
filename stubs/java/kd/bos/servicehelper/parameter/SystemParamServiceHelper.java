// Stand-in for the platform's system-parameter service: app parameters saved into T_BAS_SYSPARAMETER on route "sys".
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

public class SystemParamServiceHelper {
    /** app id to the id of the app's parameter form (FPARAMID) */
    private static final Properties PARAM_FORMS = new Properties();

    static {
        try (InputStream in = SystemParamServiceHelper.class.getResourceAsStream("/db/appparam.properties")) {
            PARAM_FORMS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** merges the values into the FDATA of the app's parameter row for the org and view type, or adds the row */
    @SuppressWarnings("unchecked")
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        String paramId = PARAM_FORMS.getProperty(appParam.getAppId());
        if (paramId == null) {
            throw new KDBizException("应用" + appParam.getAppId() + "没有参数表单");
        }
        DBRoute route = DBRoute.of("sys");
        Object[] key = {appParam.getOrgId(), paramId, appParam.getViewType()};
        try (DataSet ds = DB.queryDataSet("SystemParamServiceHelper.saveAppParameter", route,
                "select fid, fdata from T_BAS_SYSPARAMETER where forgid = ? and fparamid = ? and fviewtypeid = ?", key)) {
            if (ds.hasNext()) {
                var row = ds.next();
                String fdata = row.getString("fdata");
                Map<String, Object> data = StringUtils.isEmpty(fdata) ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(fdata, Map.class);
                data.putAll(params);
                DB.execute(route, "update T_BAS_SYSPARAMETER set fdata = ? where fid = ?", new Object[] {SerializationUtils.toJsonString(data), row.get("fid")});
            } else {
                DB.execute(route, "insert into T_BAS_SYSPARAMETER (fid, forgid, fparamid, fviewtypeid, fdata) values (?, ?, ?, ?, ?)",
                        new Object[] {ID.genLongId(), key[0], key[1], key[2], SerializationUtils.toJsonString(params)});
            }
        }
    }
}
