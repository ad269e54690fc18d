package com.galvetix.web;

import java.io.IOException;

/**
 * A service object that XmlTransBean creates for a call and hands itself to.
 */
public class XmlTransServer {
    private XmlTransBean bean;

    public void init(XmlTransBean bean) {
        this.bean = bean;
    }

    public XmlTransBean getBean() {
        return bean;
    }

    public void sendError(int sc) throws IOException {
        bean.sendError(sc);
    }
}
