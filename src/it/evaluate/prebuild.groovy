// starts the policy server stand-in (and an older one) for the builds; timeout ends them should verify not run
def stub = new File(basedir, '../../../stubs/PolicyServer.java').canonicalPath
def java = "${System.getProperty('java.home')}/bin/java"
context.stubs = [['server.properties', '8070'], ['old-server.properties', '8071']].collect { config, port ->
  def process = new ProcessBuilder('timeout', '900', java, stub, config, port).directory(basedir)
      .redirectErrorStream(true).redirectOutput(new File(basedir, "stub-${port}.log")).start()
  for (int i = 0; i < 100 && !new File(basedir, "stub-${port}.log").text.contains('listening'); i++) {
    Thread.sleep(200)
  }
  process
}
true
