package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.InventoryEntity;

import java.util.Arrays;
import java.util.Comparator;

public class InventoryEntityComparator implements Comparator<InventoryEntity> {

	@Override
	public int compare(InventoryEntity lhs, InventoryEntity rhs) {
		// Nulls sort first, then unnamed entities; each of these groups counts as equal within itself.
		if(lhs==null||rhs==null) {
			return lhs==rhs ? 0 : (lhs==null ? -1 : 1);
		}
		if(lhs.getName()==null||rhs.getName()==null) {
			return lhs.getName()==rhs.getName() ? 0 : (lhs.getName()==null ? -1 : 1);
		}
		String [] order = GUITools.INVENTORY_SORT_ORDER;
		// Types not listed in INVENTORY_SORT_ORDER get index -1 and sort before all listed types.
		int pi = Arrays.asList(order).indexOf(lhs.getPhysicalEntityType());
		int opi = Arrays.asList(order).indexOf(rhs.getPhysicalEntityType());
		if(pi!=opi) {
			return pi-opi;
		}
		// Reached when both indexes match, including two unlisted types, which then sort by type
		// name.
		int result = lhs.getPhysicalEntityType().compareTo(rhs.getPhysicalEntityType());
		if(result!=0) {
			return result;
		}
		result = lhs.getName().compareTo(rhs.getName());
		if(result==0) {
			// A missing subtype sorts first; if both subtypes are null, entities with equal names stay equal.
			if(lhs.getSubtype() != null && rhs.getSubtype() != null) {
				result = lhs.getSubtype().compareTo(rhs.getSubtype());
				if(result==0) {
					result = lhs.getId()-rhs.getId();
				}
			} else if(lhs.getSubtype() != rhs.getSubtype()) {
				result = lhs.getSubtype() == null ? -1 : 1;
			}
		}
		return result;
	}
	
}
