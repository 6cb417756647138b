package com.oracle.weblogic.rcm.framework.base;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

/**
 * Open files of a partition. Closing a file gives it back, so the resource is disposable.
 */
@Service
@Named("FileOpen")
public class FileOpenResourceAttributes extends BaseResourceAttributes {

    @Override
    public boolean isDisposable() {
        return true;
    }
}
