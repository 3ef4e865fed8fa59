package com.dradatro.optimizer.lite;

// The user service that Shizuku hosts with shell rights (OptimizerServiceImpl)
interface IOptimizerService {
    String executeCommand(String command);
    String[] listPackages();
    boolean forceStopPackage(String packageName);
    boolean trimCaches();
}
