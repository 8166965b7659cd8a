package io.miraria.app.ext;

import lombok.Value;

public interface FileInfo {

    @Value
    class Unix implements FileInfo {
        String permissions;
        Integer uid;
        String user;
        Integer gid;
        String group;
    }

    @Value
    class Windows implements FileInfo {
        String attributes;
    }
}
