/*
 * Keeps the invoice and check fields on mal_statement_data records in step with purchase documents
 * whose lines hold those records' ids. Each method collects the non-zero ids from the document
 * lines, loads only the matching mall records with the fields it changes, edits them and saves
 * them back in one batch. The delete and save methods clear purinvoiceno, and the add method
 * writes the invoice billno into it. The check method clears purcheckno and resets checkstatus to
 * A.
 */
package kd.scm.pur.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账工具类
 *
 */
public class ECCheckHelper {
	/**
	 * 删除发票时，清除商城对账数据上回写的发票号码
	 * 
	 * @param invoiceObjects
	 */
	public static void writeBackTobeDeleteMalstatdataidByDelete(DynamicObject[] invoiceObjects) {
		// 回写 发票
		Set<Long> deleteIdSet = new HashSet<>(64);
		// Ids go into a set, so a mall record referenced by several lines or invoices is loaded
		// and saved only once.
		for (DynamicObject dy : invoiceObjects) {
			DynamicObjectCollection entryentitydys = dy.getDynamicObjectCollection("entryentity1");
			for (DynamicObject entrydy : entryentitydys) {
				Long malstatdataid = entrydy.getLong("malstatdataid1");
				// A zero id marks a line with no mall statement record behind it, and such lines
				// are skipped.
				if (malstatdataid == null || malstatdataid == 0) {
					continue;
				}
				// 加入对象
				deleteIdSet.add(malstatdataid);
			}

		}

		// Returning here avoids a load and save round trip when none of the invoices has a mall
		// line.
		if (deleteIdSet.size() == 0) {
			// 就是纯标准单据， 不存在 商城的 对账行
			return;
		}

		QFilter filter = new QFilter("id", "in", deleteIdSet);
		// Only id and purinvoiceno are loaded, which is all the loop below needs.
		DynamicObject[] bills = BusinessDataServiceHelper.load("mal_statement_data", "id,purinvoiceno", new QFilter[] { filter });
		for (DynamicObject bill : bills) {
			// 将对账单的发票号码设置为空
			bill.set("purinvoiceno", null);
		}

		// 保存
		SaveServiceHelper.save(bills);
	}

	/**
	 * 清除商城对账数据上回写的对账单号，并将对账状态恢复为 A
	 * 
	 * @param checkObjects
	 * @param entryentity
	 * @param malstatdataidFieldKey
	 */
	public static void writeBackByCheckNoAndCheckSattus(DynamicObject[] checkObjects, String entryentity, String malstatdataidFieldKey) {
		// 从现在的结构找到 所有存在的对账单， 存入到 取消的集合 中
		Set<Long> cancelIdSet = new HashSet<>(64);
		for (DynamicObject dy : checkObjects) {
			// The caller names the entry collection and the id field, so this routine serves any
			// document type whose lines point at mall records.
			DynamicObjectCollection entryentitydys = dy.getDynamicObjectCollection(entryentity);
			for (DynamicObject entrydy : entryentitydys) {
				Long malstatdataid = entrydy.getLong(malstatdataidFieldKey);
				if (malstatdataid == null || malstatdataid == 0) {
					continue;
				}
				// 加入对象
				cancelIdSet.add(malstatdataid);
			}

		}

		if (cancelIdSet.size() == 0) {
			// 就是纯标准单据， 不存在 商城的 对账行
			return;
		}

		QFilter filter = new QFilter("id", "in", cancelIdSet);
		DynamicObject[] bills = BusinessDataServiceHelper.load("mal_statement_data", "id,purcheckno,checkstatus", new QFilter[] { filter });
		for (DynamicObject bill : bills) {
			bill.set("purcheckno", null);
			// Both fields are reset on every loaded record, whatever values they held before.
			bill.set("checkstatus", "A");

		}

		// 保存
		SaveServiceHelper.save(bills);
	}

	/**
	 * 保存时执行, 通过对比 当前的数据与原来的数据，找出被删除的对账行，并清除商城对账数据上的发票号码
	 * 
	 * @param oldinvoiceObjects
	 * @param invoiceObjects
	 */
	public static void writeBackTobeDeleteMalstatdataidBySave(DynamicObject[] oldinvoiceObjects, DynamicObject[] invoiceObjects) {
		// 从现在的结构找到 所有存在的对账单
		Set<Long> curIdSet = new HashSet<>(64);
		// Holds the ids found on the stored copies but not on the invoices being saved. For
		// example, stored ids {1,2,3} and current ids {2,3} give {1}.
		Set<Long> deleteIdSet = new HashSet<>(64);
		for (DynamicObject dy : invoiceObjects) {
			DynamicObjectCollection entryentitydys = dy.getDynamicObjectCollection("entryentity1");
			for (DynamicObject entrydy : entryentitydys) {
				Long malstatdataid = entrydy.getLong("malstatdataid1");
				if (malstatdataid == null || malstatdataid == 0) {
					continue;
				}
				// 加入对象
				curIdSet.add(malstatdataid);
			}

		}
		// Only when there are no stored copies either is there nothing to clear; removed mall lines
		// are looked for in the stored copies even when the saved invoices hold none any more.
		if (curIdSet.size() == 0 && oldinvoiceObjects.length == 0) {
			// 就是纯标准单据， 不存在 商城的 对账行. 避免无中生有
			return;
		}

		// 遍历原来的结构 找到被 删除的
		for (DynamicObject dy : oldinvoiceObjects) {
			DynamicObjectCollection entryentitydys = dy.getDynamicObjectCollection("entryentity1");
			for (DynamicObject entrydy : entryentitydys) {
				Long malstatdataid = entrydy.getLong("malstatdataid1");
				if (malstatdataid == null || malstatdataid == 0) {
					continue;
				}
				// curIdSet spans all current invoices together, so an id that moved to another
				// invoice in the same save is not treated as removed.
				if (!curIdSet.contains(malstatdataid)) {
					deleteIdSet.add(malstatdataid);
				}
			}

		}

		// No mall line was removed, so nothing is loaded or saved.
		if (deleteIdSet.size() == 0) {
			// 是否存在被 删除的数据
			return;
		}
		QFilter filter = new QFilter("id", "in", deleteIdSet);
		DynamicObject[] bills = BusinessDataServiceHelper.load("mal_statement_data", "id,purinvoiceno", new QFilter[] { filter });
		for (DynamicObject bill : bills) {
			// 将对账单的发票号码设置为空
			bill.set("purinvoiceno", null);
		}

		// 保存
		SaveServiceHelper.save(bills);
	}

	/**
	 * 新增时执行, 将发票单据编号回写到商城对账数据的发票号码
	 *
	 * @param invoiceObjects
	 */
	public static void writeBackTobeDeleteMalstatdataidByAdd(DynamicObject[] invoiceObjects) {
		// 从现在的结构找到 所有存在的对账单， 记录对应的发票单据编号
		Set<Long> curIdSet = new HashSet<>(64);

		// Maps each mall record id to the billno of the invoice whose line refers to it. If two
		// invoices refer to the same id, the one iterated later overwrites the earlier one.
		Map<Long, String> malstatdataidMap = new HashMap<>(64);
		for (DynamicObject dy : invoiceObjects) {
			DynamicObjectCollection entryentitydys = dy.getDynamicObjectCollection("entryentity1");
			for (DynamicObject entrydy : entryentitydys) {
				Long malstatdataid = entrydy.getLong("malstatdataid1");
				if (malstatdataid == null || malstatdataid == 0) {
					continue;
				}
				// 加入对象
				malstatdataidMap.put(malstatdataid, dy.getString("billno"));
				// curIdSet holds the same ids as the map's keys and serves as the query filter.
				curIdSet.add(malstatdataid);
			}

		}
		if (curIdSet.size() == 0) {
			// 就是纯标准单据， 不存在 商城的 对账行. 避免无中生有
			return;
		}

		// 查询商城对账单
		QFilter filter = new QFilter("id", "in", curIdSet);
		DynamicObject[] bills = BusinessDataServiceHelper.load("mal_statement_data", "id,purinvoiceno", new QFilter[] { filter });
		for (DynamicObject bill : bills) {
			Long id = bill.getLong("id");
			// Each loaded id reached the query through the map's keys, so the lookup returns the
			// billno recorded for it.
			String purinvoiceno = malstatdataidMap.get(id);
			bill.set("purinvoiceno", purinvoiceno);

		}

		// All changed records are saved together in one call after the loop.
		SaveServiceHelper.save(bills);
	}

}
