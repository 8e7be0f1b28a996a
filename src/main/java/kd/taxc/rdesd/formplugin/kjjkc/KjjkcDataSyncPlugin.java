/*
 * Collects one or more tax organizations and a year, then starts a realtime background job that
 * runs the task class set in dispatch, with a progress window. The organization field defaults to
 * the current organization if it is among the taxpayer organizations the user may access, and
 * otherwise to the first of them. Its F7 lookup is limited to that same permitted set. The OK
 * click checks both fields, reads the organization ids from the multi-select entries, and passes
 * them to the job with the year and the current user id.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

public class KjjkcDataSyncPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on btnok arrive in click, and the F7 on org is filtered by beforeF7Select.
        this.addClickListeners(new String[]{BTNOK});

        BasedataEdit orgs = this.getView().getControl("org");
        orgs.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        // 默认取当前组织，不在有权限的纳税组织中时取第一个
        if (CollectionUtils.isNotEmpty(orgList)) {
            if (CollectionUtils.isNotEmpty(orgList)) {
                if (orgList.contains(RequestContext.get().getOrgId())) {
                    // The organization field takes an array because it is multi-select, and the
                    // default fills it with a single organization.
                    getModel().setValue("org", new Object[]{RequestContext.get().getOrgId()});
                } else {
                    getModel().setValue("org", new Object[]{orgList.get(0).toString()});
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args){
        String name = args.getProperty().getName();
        if("org".equalsIgnoreCase(name)){
            List<Long> orgIdList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            // Only organizations from the same permission query used for the default can be
            // picked.
            QFilter qFilter  = new QFilter("id", "in", orgIdList);
            args.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof Button && BTNOK.equals(((Button)source).getKey())){

            // 必录校验
            if (CollectionUtils.isEmpty((DynamicObjectCollection)getModel().getValue("org"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“税务组织”。", "KjjkcDataSyncPlugin_0", "taxc-rdesd", new Object[0]));
                return;
            }
            if (getModel().getValue("dateyear") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“年度”。", "KjjkcDataSyncPlugin_1", "taxc-rdesd", new Object[0]));
                return;
            }

            // 税务职能组织
            DynamicObjectCollection org1 = (DynamicObjectCollection) getModel().getValue("org");
            // Each row of the multi-select value wraps the organization in fbasedataid, from which
            // the ids are taken.
            List<Long> orgids = org1.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

            // 年
            Date dateyear = getModel().getDataEntity().getDate("dateyear");
            dispatch(orgids, dateyear);
        }
    }

    private void dispatch(List<Long> org, Date dateyear) {
        JobInfo jobInfo = new JobInfo();
        // 执行语言
        jobInfo.setRunByLang(Lang.get());
        // 所属应用
        jobInfo.setAppId("rdesd");
        // 作业类别
        jobInfo.setJobType(JobType.REALTIME);
        // 作业名称
        jobInfo.setName(ResManager.loadKDString("生成可加计扣除税务摊销", "KjjkcDataSyncPlugin_2", "taxc-rdesd", new Object[0]));
        // 作业编码
        jobInfo.setId(UUID.randomUUID().toString());
        // 任务处理类
        jobInfo.setTaskClassname("kd.taxc.rdesd.business.kjjkc.TxBackendTask");
        // 自定义参数传递
        Map<String, Object> params = new HashMap<>(8);
        params.put("org", org);
        // The year travels as a yyyy-MM-dd string, because the job parameters are a plain map of
        // values.
        params.put("dateyear", DateUtils.format(dateyear, "yyyy-MM-dd"));
        params.put("userId", RequestContext.get().getCurrUserId());
        jobInfo.setParams(params);

        // 关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("税务摊销同步进度", "KjjkcDataSyncPlugin_3", "taxc-rdesd", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The user may move the job to the background, and click handling in the progress window
        // goes to CalcTaskClick.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        JobForm.dispatch(jobFormInfo, getView());
    }

    private String getClickClassName() {
        return CalcTaskClick.class.getName();
    }
}
