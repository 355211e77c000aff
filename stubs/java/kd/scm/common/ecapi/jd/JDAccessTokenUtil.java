// Stand-in for the JD mall API's access token: the token JD issued to the tenant (entity jd_apiaccount), or null.
package kd.scm.common.ecapi.jd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import outside.OutsideCalls;

public class JDAccessTokenUtil {
    public static String getAccessTokenByKD(String tenantId) {
        DynamicObject account = QueryServiceHelper.queryOne("jd_apiaccount", "token", new QFilter("tenantid", "=", tenantId).toArray());
        String token = account == null ? null : account.getString("token");
        OutsideCalls.record("jd", "getAccessToken", tenantId, token);
        return token;
    }
}
