// packs the archives that the produced zip holds: a nested jar, a tar.gz, and a saved image (docker save layout)
def run = { String... command -> assert new ProcessBuilder(command).directory(basedir).inheritIO().start().waitFor() == 0 }
['target/bundle', 'target/image/aaa', 'target/image/bbb'].each { new File(basedir, it).mkdirs() }
run("${System.getProperty('java.home')}/bin/jar", 'cf', 'target/bundle/nested.jar', '-C', 'parts/nested', 'META-INF')
run('tar', 'czf', 'target/bundle/data.tar.gz', '-C', 'parts/data', 'hello.txt')
run('tar', 'cf', 'target/image/aaa/layer.tar', '-C', 'parts/layer-a', 'etc')
run('tar', 'cf', 'target/image/bbb/layer.tar', '-C', 'parts/layer-b', 'usr')
run('cp', 'parts/image/manifest.json', 'target/image')
run('tar', 'cf', 'target/bundle/image.tar', '-C', 'target/image', 'aaa', 'manifest.json', 'bbb')
