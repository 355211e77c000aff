/*
 * Turns on the issendoldmsg app parameter once, as a step run before upgrade SQL. It clears the
 * product setting cache and looks for a stored parameter that already mentions issendoldmsg; if
 * one is found, it stops. Otherwise it probes six pur tables and, at the first one holding any
 * row, saves the parameter through SystemParamServiceHelper. If that throws, it rewrites the
 * stored FDATA text directly instead. Errors caught there are only logged, and the returned
 * UpgradeResult is left as it was created.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 升级参数：老版本消息，保存参数修改 issendoldmsg 为true
 */
public class MessageParamUpgradeImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(MessageParamUpgradeImpl.class);
	/**
	 * Each name is padded with spaces because existsdata concatenates it straight into "SELECT 1
	 * FROM". The order matters, since the loop stops at the first table with data.
	 */
	private static final String[] checktables = {" t_pur_order ", " t_mal_order ", " t_pur_auditorg ",
			" t_src_project ", " T_PUR_COMPARE ", " T_PUR_BIDBILL "};

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		//清除缓存
		ICoreProductSettingService settingService = ServiceFactory
				.getService(ICoreProductSettingService.class);
		settingService.clearAllCache();

		UpgradeResult result = new UpgradeResult();
		DBRoute dbRoute = new DBRoute("sys");
		// Matches any row of this parameter id whose data text contains the key, whatever its org
		// or view type; a hit means an earlier run already wrote it.
		String sql = "SELECT fid FROM T_BAS_SYSPARAMETER where fdata like '%issendoldmsg%' and fparamid= '03MIT72ROKNP'";
		try (DataSet ds = DB.queryDataSet("PurIscSaveUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql)) {
			Iterator<Row> it = ds.iterator();
			//已经更新了，则不处理
			if (it.hasNext()) {
				return result;
			}
		}
		StringBuilder exceptionMessage = new StringBuilder();
		// At most one write happens, because the loop breaks at the first non-empty table; if all
		// six tables are empty, nothing is written.
		for (String table : checktables) {
			if (existsdata(table)) {
				try {
					update();
				} catch (Exception e) {
					// The message is kept for the error log before the SQL fallback runs; an
					// exception thrown by updateParam itself is not caught here.
					exceptionMessage.append(e.getMessage());
					updateParam();
				}
				break;
			}
		}
		if (logger.isErrorEnabled() && exceptionMessage.length() > 0) {
			logger.error(exceptionMessage.toString());
		}
		return result;
	}

	private void update() {
		// 100000 is the org id used whenever the root org lookup throws.
		long orgid = 100000L;
		try {
			orgid = ParameterOrgUtils.getParamRootOrgId();
		} catch (Exception e) {
			orgid = 100000L;
			logger.error("代码升级updateParam失败，用脚本处理参数");
		}
		AppParam appParam = new AppParam();
		// View type "15" is the same one updateParam filters on, so both paths target the same
		// stored row.
		appParam.setViewType("15");
		appParam.setOrgId(orgid);
		appParam.setAppId("eae607fb000143ac");
		Map<String, Object> params = new HashMap<>(2);
		params.put("issendoldmsg", true);
		// Only the issendoldmsg key is passed, set to true.
		SystemParamServiceHelper.saveAppParameter(appParam, params);
	}

	private void updateParam() {
		DBRoute dbRoute = new DBRoute("sys");
		long orgid = 100000L;
		try {
			orgid = ParameterOrgUtils.getParamRootOrgId();
		} catch (Exception e) {
			orgid = 100000L;
			logger.error("代码升级updateParam失败，用脚本处理参数");
		}
		// Reads the root org's row for the same parameter id and view type "15"; only the first
		// row returned is changed.
		String sql = "SELECT fid,FDATA FROM T_BAS_SYSPARAMETER where  forgid = ? and fparamid= '03MIT72ROKNP' and fviewtypeid = '15' ";
		try (DataSet ds = DB.queryDataSet("PurIscSaveUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql,
				new Object[]{orgid})
		) {
			Iterator<Row> it = ds.iterator();

			if (it.hasNext()) {
				Row row = it.next();
				String data = row.getString("FDATA");
				String id = row.getString("fid");
				// Assumes FDATA is a JSON object ending in "}" and splices the key in before it.
				// For example, {"a":1} becomes {"a":1,"issendoldmsg":true}.
				String subString = data.substring(0, data.length() - 1);
				subString = subString + ",\"issendoldmsg\":true}";
				String updatesql = "update T_BAS_SYSPARAMETER set FDATA =? where  fid=? ";
				DB.execute(dbRoute, updatesql, new Object[]{subString, id});

				//清除缓存
				ICoreProductSettingService settingService = ServiceFactory
						.getService(ICoreProductSettingService.class);
				// The cache is cleared again after the direct SQL write so the new value is read
				// back instead of a cached one.
				settingService.clearAllCache();
			}
		}
	}

	/**
	 * Returns true when the table on the "pur" route has at least one row; only the first row is
	 * fetched.
	 */
	private boolean existsdata(String tablename) {
		DBRoute dbRoute = new DBRoute("pur");

		String sql = "SELECT 1 FROM  " + tablename;
		try (DataSet ds = DB.queryDataSet("MessageParamUpgradeImpl.beforeExecuteSqlWithResult", dbRoute, sql)) {
			Iterator<Row> it = ds.iterator();
			return it.hasNext();
		}
	}
}
