// Small working replacement for the tax-base module's declaration data service: fills a template's cells and saves main and detail rows in the store.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import standin.Meta;
import standin.Store;

public class MultiDeclareReportDataServiceHelper {
    private static final String PLUGIN = "plugin:";

    public static DeclareResponseModel create(String requestJson) {
        DeclareRequestModel request = JSON.parseObject(requestJson, DeclareRequestModel.class);
        handOnExtendParams(request);
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(compute(request));
        request.setId(save(request, response.getData(), null));
        return response;
    }

    public static void handOnExtendParams(DeclareRequestModel request) {
        if (request.getBusinessMap() == null) {
            request.setBusinessMap(new HashMap<>());
        }
        if (request.getExtendParams() != null) {
            for (Map.Entry<String, Object> e : request.getExtendParams().entrySet()) {
                if (e.getValue() != null) {
                    request.getBusinessMap().putIfAbsent(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
    }

    public static Map<String, String> compute(DeclareRequestModel request) {
        DynamicObject template = request.getTemplateId() == null ? null
                : Store.find(MultiDiTemplateHelper.TEMPLATE_ENTITY, request.getTemplateId());
        InitParams initParams = template == null ? null : (InitParams) newInstance(template.getString("initparams"));
        Map<String, String> params = (initParams == null ? new InitParams() { } : initParams).buildBizParam(request);
        Map<String, String> data = new LinkedHashMap<>();
        JSONObject cells = json(template, "cells");
        for (String key : cells.keySet()) {
            String formula = cells.getString(key);
            if (formula == null || !formula.startsWith(PLUGIN)) {
                data.put(key, resolve(formula, params, data));
            }
        }
        putCells(data, params);
        putCells(data, request.getBusinessMap());
        for (String key : cells.keySet()) {
            String formula = cells.getString(key);
            if (formula != null && formula.startsWith(PLUGIN)) {
                String[] parts = formula.substring(PLUGIN.length()).split(":", 2);
                Map<String, Object> param = new HashMap<>(params);
                param.put("cellKey", key);
                param.put("codePluginParam0", parts.length > 1 ? resolve(parts[1], params, data) : null);
                String value = ((AbstractCodeGetValueBasePlugin) newInstance(parts[0])).getValue(param, data);
                if (value != null) {
                    data.put(key, value);
                }
            }
        }
        JSONObject dynRows = json(template, "dynrows");
        for (String entity : dynRows.keySet()) {
            BussinessParamsVo vo = new BussinessParamsVo();
            vo.setOrgId(request.getOrgId() == null ? null : String.valueOf(request.getOrgId()));
            vo.setStartDate(YbnsrService.toDate(request.getSkssqq()));
            vo.setEndDate(YbnsrService.toDate(request.getSkssqz()));
            vo.setExtendParams(new HashMap<String, Object>(params));
            List<Map<String, Object>> rows = ((AbstractDynamicListBasePlugin) newInstance(dynRows.getString(entity))).query(vo);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                for (Map.Entry<String, Object> c : rows.get(i).entrySet()) {
                    int at = c.getKey().indexOf('#');
                    String field = at < 0 ? c.getKey() : c.getKey().substring(at + 1);
                    String ent = at < 0 ? entity : c.getKey().substring(0, at);
                    data.put(ent + "#" + (i + 1) + "#" + field, text(c.getValue()));
                }
            }
        }
        return data;
    }

    public static Map<String, String> query(String detailTable, Long mainId) {
        Map<String, String> data = new LinkedHashMap<>();
        if (mainId == null) {
            return data;
        }
        QFilter[] ofMain = {new QFilter("entryid", "=", mainId)};
        for (DynamicObject d : QueryServiceHelper.query(detailTable, "cellnumber,value", ofMain)) {
            data.put(d.getString("cellnumber"), d.getString("value"));
        }
        return data;
    }

    public static Long save(DeclareRequestModel request, Map<String, String> data, Map<String, Object> header) {
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelId(request.getModelId());
        Long id = request.getId() == null || request.getId() == 0L ? Store.nextId() : request.getId();
        DynamicObject main = Store.find(table.getDeclareMainTable(), id);
        if (main == null) {
            main = Meta.newObject(table.getDeclareMainTable());
            main.set("id", id);
            main.set("billstatus", "A");
        }
        if (header != null) {
            for (Map.Entry<String, Object> e : header.entrySet()) {
                Object v = e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getPkValue() : e.getValue();
                main.set(e.getKey(), v);
            }
        }
        for (Map.Entry<String, String> e : request.getBusinessMap().entrySet()) {
            if (e.getKey().indexOf('#') < 0) {
                main.set(e.getKey(), e.getValue());
            }
        }
        main.set("org", request.getOrgId());
        main.set("skssqq", YbnsrService.toDate(request.getSkssqq()));
        main.set("skssqz", YbnsrService.toDate(request.getSkssqz()));
        main.set("templatetype", request.getTemplateType());
        main.set("templateid", request.getTemplateId());
        if (request.getBillNo() != null) {
            main.set("billno", request.getBillNo());
        }
        Store.save(main);
        String detail = table.getDeclareDetailTabled();
        DeleteServiceHelper.delete(detail, new QFilter[]{new QFilter("entryid", "=", id)});
        for (Map.Entry<String, String> e : data.entrySet()) {
            DynamicObject d = Meta.newObject(detail);
            d.set("entryid", id);
            d.set("cellnumber", e.getKey());
            d.set("value", e.getValue());
            Store.save(d);
        }
        return id;
    }

    private static void putCells(Map<String, String> data, Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getKey() != null && e.getKey().indexOf('#') >= 0) {
                    data.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    private static String resolve(String formula, Map<String, String> params, Map<String, String> data) {
        if (formula == null || !formula.startsWith("=")) {
            return formula;
        }
        String key = formula.substring(1);
        return params.containsKey(key) ? params.get(key) : data.get(key);
    }

    private static String text(Object v) {
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject json(DynamicObject template, String field) {
        Object v = template == null ? null : template.get(field);
        if (v instanceof Map) {
            return new JSONObject((Map<String, Object>) v);
        }
        return v == null || v.toString().trim().isEmpty() ? new JSONObject() : JSON.parseObject(v.toString());
    }

    private static Object newInstance(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
