// Stand-in for the host platform's attachment helper: attachment records in the store, bytes in the file service.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import standin.Meta;
import standin.Store;

public class AttachmentServiceHelper {

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            throw new IllegalArgumentException("no temporary file at " + tempUrl);
        }
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + UUID.randomUUID() + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> att : attachments) {
            DynamicObject o = Meta.newObject("bos_attachment");
            o.set("formid", formId);
            o.set("interid", String.valueOf(pkId));
            o.set("attachkey", attachKey);
            o.set("name", att.get("name"));
            o.set("url", att.get("url"));
            o.set("size", att.get("size"));
            o.set("uid", att.get("uid"));
            o.set("creator", RequestContext.get().getCurrUserId());
            o.set("createtime", new Date());
            Store.save(o);
        }
    }
}
