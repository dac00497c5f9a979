/*
 * Collects punch records per card identifier and reports them in groups. addPunch files each
 * record under its card's list, kept in time order. getPunchRecords walks each list, splits it
 * wherever neighbouring records lie more than ten minutes apart, and returns the last record of
 * each group, tagged through setNextExtension.
 */
package org.jalravex.sireader.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PunchRecordSaver {
	/**
	 * Each entry holds at least one record, since an entry is made only while adding one; the
	 * map's order, and so the returned order, is not fixed.
	 */
	Map<String, PunchRecordReconciler> byNumber = new HashMap<String, PunchRecordReconciler>();

	private static class PunchRecordReconciler {
		List<IPunchRecordData> punches = new ArrayList<IPunchRecordData>();

		PunchRecordReconciler() {
		}

		private void addPunch(IPunchRecordData p) {
			int len = punches.size();
			boolean saved = false;
			for (int i = 0; i < len; i++) {
				IPunchRecordData p2 = punches.get(i);
				// Inserts before the first strictly later punch, so equal times keep arrival
				// order; times 5 and 9 plus a new 7 give 5, 7, 9.
				if (p.getTime() < p2.getTime()) {
					punches.add(i, p);
					saved = true;
					break;
				}
			}
			if (!saved)
				punches.add(p);
		}

	}

	public void addPunch(IPunchRecordData p) {
		PunchRecordReconciler r = byNumber.get(p.getSiIdent());
		if (r == null) {
			r = new PunchRecordReconciler();
			byNumber.put(p.getSiIdent(), r);
		}
		r.addPunch(p);
	}

	public List<IPunchRecordData> getPunchRecords() {
		List<IPunchRecordData> ret = new ArrayList<IPunchRecordData>();

		Iterator<Map.Entry<String, PunchRecordReconciler>> it = byNumber.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PunchRecordReconciler> pairs = it.next();
			PunchRecordReconciler prr = pairs.getValue();
			IPunchRecordData oldP = prr.punches.get(0);
			char letter = '.';
			int len = prr.punches.size();
			for (int i = 1; i < len; i++) {
				IPunchRecordData newP = prr.punches.get(i);
				// a gap of more than ten minutes ends a group of punches
				if (newP.getTime() - oldP.getTime() > 600000) {
					// The returned character feeds the next group's call, so a card's extensions
					// follow in sequence from '.'.
					letter = oldP.setNextExtension(letter);
					ret.add(oldP);
				}
				oldP = newP;
			}
			oldP.setNextExtension(letter);
			ret.add(oldP);
		}
		return ret;
	}

}
