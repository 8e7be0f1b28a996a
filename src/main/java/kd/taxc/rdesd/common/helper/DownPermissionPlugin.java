/*
 * Copies an attachment from the file service into the temporary file cache and registers download
 * permission for the resulting URL against the current form.
 */
package kd.taxc.rdesd.common.helper;

import java.io.InputStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class DownPermissionPlugin extends AbstractBillPlugIn {
    /**
     * Returns the temporary URL; any Exception on the way, including a failed close or a view that
     * is not a FormView, is rethrown as a KDBizException with an empty error code and the
     * exception text.
     */
    public static String downControl(IFormView view,String url ,String docname,String item) {
        String urls = null;
        try {
            InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            Throwable e = null;
            try {
                urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(docname, in, 5000);
                //登记临时文件的下载权限
                String serviceAppId = view.getFormShowParameter().getServiceAppId();
                String entityNum = ((FormView) view).getFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, item);
            }  catch (Throwable throwable) {
                e = throwable;
                throw throwable;
            }finally {
                // The manual close mirrors try-with-resources: if the body failed, a close failure
                // is attached as suppressed to that error; otherwise a close failure is thrown
                // itself.
                if (in != null) {
                    if (e != null) {
                        try {
                            in.close();
                        } catch (Throwable throwable) {
                            e.addSuppressed(throwable);
                        }
                    } else {
                        in.close();
                    }
                }

            }
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
        }
        return urls;
    }
}
