/* Stand-in for the content server: filters, sorts and pages lists of bound items. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The items bound at one place (an item or a host) that pass a filter: its types, status, page
 * status, author, fields ("view" names the binding's view, by key or name; any other name an item
 * field) and reference-only flag. Then sorted by a field ("name", "fullName", "updated" or an item
 * field; null: stored order) and cut to the filter's page.
 */
final class ItemListing {
    private ItemListing() {
    }

    static List<StoredItem> matching(Content content, String binding, String view, ItemFilter filter) {
        List<StoredItem> found = new ArrayList<StoredItem>();
        for (StoredItem item : content.items.values())
            if (item.bindings.contains(binding) && passes(item, binding, view, filter))
                found.add(item);
        return found;
    }

    private static boolean passes(StoredItem item, String binding, String view, ItemFilter filter) {
        if (view != null && !isView(item, binding, view))
            return false;
        if (filter == null)
            return true;
        String[] types = filter.getTypes();
        if (types != null && !Arrays.asList(types).contains(item.type.name))
            return false;
        if (filter.getType() != null && !filter.getType().equals(item.type.name))
            return false;
        String status = item.status() == null ? null : item.status().getName();
        if (filter.getStatus() != null && !filter.getStatus().equalsIgnoreCase(status))
            return false;
        if (filter.getPageStatus() != null && !filter.getPageStatus().equalsIgnoreCase(status))
            return false;
        if (filter.getAuthor() != null && !filter.getAuthor().equalsIgnoreCase(item.getLastAuthorName()))
            return false;
        if (filter.isReferenceItemsOnly() && item.bindings.indexOf(binding) == 0)
            return false;
        for (Object o : filter.getFields().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue() == null)
                continue;
            String want = String.valueOf(e.getValue());
            if ("view".equals(e.getKey()) ? !isView(item, binding, want) : !want.equals(item.fields.get(e.getKey())))
                return false;
        }
        return true;
    }

    private static boolean isView(StoredItem item, String binding, String view) {
        StoredView bound = item.bindingView(binding);
        return bound != null && (view.equals(bound.getKey().toString()) || view.equalsIgnoreCase(bound.getName()));
    }

    /** Sorts by sortField (else the filter's), then keeps the filter's page. */
    static List<StoredItem> page(List<StoredItem> items, String sortField, boolean reversed, ItemFilter filter) {
        if (sortField == null && filter != null && filter.getSortField() != null) {
            sortField = filter.getSortField();
            reversed = filter.getSortReversed() != null && filter.getSortReversed().booleanValue();
        }
        if (sortField != null) {
            final String field = sortField;
            Comparator<StoredItem> order = new Comparator<StoredItem>() {
                public int compare(StoredItem a, StoredItem b) {
                    Comparable x = sortValue(a, field);
                    Comparable y = sortValue(b, field);
                    if (x == null || y == null)
                        return x == null ? (y == null ? 0 : -1) : 1;
                    return x.compareTo(y);
                }
            };
            Collections.sort(items, reversed ? Collections.reverseOrder(order) : order);
        }
        if (filter == null)
            return items;
        int from = filter.getStartPosition() == null ? 0 : Math.max(0, filter.getStartPosition().intValue() - 1);
        int to = filter.getNumber() == null ? items.size() : from + Math.max(0, filter.getNumber().intValue());
        from = Math.min(from, items.size());
        return new ArrayList<StoredItem>(items.subList(from, Math.min(to, items.size())));
    }

    private static Comparable sortValue(StoredItem item, String field) {
        if (field.equalsIgnoreCase("name"))
            return item.simpleName == null ? null : item.simpleName.toLowerCase();
        if (field.equalsIgnoreCase("fullName"))
            return item.fullName == null ? null : item.fullName.toLowerCase();
        if (field.equalsIgnoreCase("updated"))
            return item.updateDate;
        return item.fields.get(field);
    }
}
