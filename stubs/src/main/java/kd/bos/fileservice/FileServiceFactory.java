// Stand-in for the host platform: the file services.
package kd.bos.fileservice;

public class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
