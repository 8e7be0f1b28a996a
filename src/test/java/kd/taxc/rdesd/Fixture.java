package kd.taxc.rdesd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.rdesd.business.license.RdesdLicenseTaxcV4FromPlugin;
import standin.Host;
import standin.Meta;
import standin.Store;

/** What the tests share to set up the stand-in host: an empty store and host, a login, and records to seed; and what they read back. */
public final class Fixture {

    private Fixture() {
    }

    /** Empties the stand-in store and host and logs in as the given user in the given org; the user name is left as it is. */
    public static void reset(long userId, long orgId) {
        Store.clear();
        Host.clear();
        // The existing context is reused, so fields set by an earlier test remain unless they are
        // set here.
        RequestContext context = RequestContext.getOrCreate();
        context.setCurrUserId(userId);
        context.setOrgId(orgId);
    }

    /** Empties the stand-in store and host and logs in as the given user, by id and name, in the given org. */
    public static void reset(long userId, long orgId, String userName) {
        reset(userId, orgId);
        RequestContext.get().setUserName(userName);
    }

    /**
     * Saves a new record of the entity with the given field values, given as name, value, name, value, ...;
     * an id of 0 lets the store give the record its id.
     */
    public static DynamicObject put(String entity, long id, Object... keyValues) {
        DynamicObject record = Meta.newObject(entity);
        // An id of 0 is left unset for the store to assign.
        if (id != 0) {
            record.set("id", id);
        }
        // keyValues must alternate a String name and a value. An odd count throws at keyValues[i +
        // 1], and a non-String name throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return Store.save(record);
    }

    /** Seeds an org that is a taxpayer: its bos_org and bastax_taxorg records under the org's id, and its tctb_tax_main row. */
    public static void taxpayerOrg(long orgId, String number, String name) {
        put("bos_org", orgId, "number", number, "name", name);
        // bastax_taxorg reuses the org's id; the tctb_tax_main row gets its own id and points back
        // through orgid.
        put("bastax_taxorg", orgId, "number", number, "name", name, "istaxpayer", true);
        put("tctb_tax_main", 0L, "orgid", orgId, "istaxpayer", true);
    }

    /** The rows' ids, in order. */
    public static List<Object> ids(List<DynamicObject> rows) {
        return ids(rows, null);
    }

    /** The rows' values of the field, in order, a record given by its id; a null field gives the rows' ids. */
    public static List<Object> ids(List<DynamicObject> rows, String field) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object v = field == null ? r.getPkValue() : r.get(field);
            // Reference fields are reduced to their primary keys, so results compare against plain
            // ids.
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** A condition json with the one filter row: the field equals the value. */
    public static String cond(String field, String value) {
        // field and value go in unescaped, so neither may contain a quote or a backslash.
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"=\",\"value\":\"" + value + "\"}]}";
    }

    /** The form's plugins as its metadata lists them, without the licence check. */
    public static List<String> behindLicence(String formId) {
        List<String> plugins = new ArrayList<>(Meta.form(formId).getJSONArray("plugins").toJavaList(String.class));
        // Removal is by class name and drops only the first entry that matches.
        plugins.remove(RdesdLicenseTaxcV4FromPlugin.class.getName());
        return plugins;
    }
}
