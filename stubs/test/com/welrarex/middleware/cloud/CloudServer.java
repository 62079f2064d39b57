package com.welrarex.middleware.cloud;

import java.io.File;

// temporary placeholder until the real stand-in lands
public class CloudServer {
    public CloudServer(File dir) {}
    public void start() {}
    public String url() { return "http://127.0.0.1:9"; }
    public void stop() {}
    public void forgetTokens() {}
}
