// The stand-in host's operation runner: plug-ins, validators, the operation's own work and its events.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Ops {
    private static final List<String> STORING = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "enable", "disable");

    private Ops() {
    }

    public static OperationResult run(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] data = objs == null ? new DynamicObject[0] : objs;
        OperateOption opt = option == null ? OperateOption.create() : option;
        String op = opKey == null ? "" : opKey.toLowerCase();
        List<AbstractOperationServicePlugIn> plugins = plugins(opKey, entity);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.bind(entity, opKey, opt, result);
        }

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(add);
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            ext[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        for (AbstractValidator v : add.getValidators()) {
            ValidateResult vr = new ValidateResult();
            v.setEntityKey(entity);
            v.setOperateKey(opKey);
            v.setOption(opt);
            v.setValidateResult(vr);
            v.setDataEntities(ext);
            v.validate();
            for (IOperateInfo info : vr.getAllErrorInfo()) {
                result.addErrorInfo(info);
            }
        }
        // Records refused by a validator are left out and the others go on; an error on no stored
        // record refuses them all.
        boolean refusedSome = !result.getAllErrorOrValidateInfo().isEmpty();
        if (refusedSome) {
            List<DynamicObject> passed = new ArrayList<>(Arrays.asList(data));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                passed.removeIf(o -> Values.isEmptyPk(info.getPkValue()) || Values.eq(o.getPkValue(), info.getPkValue()));
            }
            if (passed.isEmpty()) {
                return fail(result, null);
            }
            data = passed.toArray(new DynamicObject[0]);
        }

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                String msg = before.getCancelMessage();
                result.addErrorInfo(new OperateErrorInfo(msg, "Error", null));
                return fail(result, msg);
            }
        }

        boolean storing = STORING.contains(op);
        if (storing) {
            for (DynamicObject o : data) {
                if (Values.isEmptyPk(o.getPkValue())) {
                    takeNumber(entity, o);
                    o.set("id", Store.nextId());
                }
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : data) {
            if (storing) {
                setStatus(op, entity, o);
                Store.save(o);
            } else if ("delete".equals(op)) {
                Store.delete(entity, o.getPkValue());
            }
            ids.add(o.getPkValue());
        }
        // No database transaction wraps these calls here: the records were already written to the
        // in-memory store above, so an exception thrown from endOperationTransaction leaves them
        // stored, whereas on the platform such an exception rolls the operation's transaction
        // back.
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
        }
        if (refusedSome) {
            fail(result, null);
        } else {
            result.setSuccess(true);
        }
        result.setSuccessPkIds(ids);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        if (message == null) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.getMessage());
            }
            message = sb.toString();
        }
        result.setMessage(message);
        return result;
    }

    private static List<AbstractOperationServicePlugIn> plugins(String opKey, String entity) {
        List<AbstractOperationServicePlugIn> list = new ArrayList<>();
        JSONObject form = entity == null ? null : Meta.form(entity);
        JSONObject ops = form == null ? null : form.getJSONObject("operations");
        JSONArray classes = ops == null || opKey == null ? null : ops.getJSONArray(opKey);
        if (classes == null) {
            return list;
        }
        for (Object name : classes) {
            list.add(Host.create(AbstractOperationServicePlugIn.class, String.valueOf(name), "operation plug-in"));
        }
        return list;
    }

    /** A new record that carries the number its code rule shows next takes that number, as the platform's save does. */
    private static void takeNumber(String entity, DynamicObject o) {
        for (String field : new String[]{"number", "billno"}) {
            if (o.containsProperty(field) && Objects.equals(o.getString(field), CodeRuleServiceHelper.readNumber(entity, o, null))) {
                CodeRuleServiceHelper.getNumber(entity, o, null);
            }
        }
    }

    private static void setStatus(String op, String entity, DynamicObject o) {
        DynamicObjectType type = Meta.type(entity);
        String statusField = type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
        String enableField = type.getProperty("enable") != null ? "enable" : null;
        if (statusField != null) {
            String s = null;
            if ("submit".equals(op)) {
                s = "B";
            } else if ("audit".equals(op)) {
                s = "C";
            } else if ("unsubmit".equals(op) || "unaudit".equals(op)) {
                s = "A";
            } else if ("save".equals(op) && isEmpty(o.get(statusField))) {
                s = "A";
            }
            if (s != null) {
                o.set(statusField, s);
            }
        }
        if (enableField != null) {
            if ("enable".equals(op)) {
                o.set(enableField, "1");
            } else if ("disable".equals(op)) {
                o.set(enableField, "0");
            } else if ("save".equals(op) && isEmpty(o.get(enableField))) {
                o.set(enableField, "1");
            }
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(String.valueOf(v).trim());
    }
}
