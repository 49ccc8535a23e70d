// gmavenplus:execute @ initialize. Unpacks resolved AARs, puts their classes.jar on Maven's
// classpaths, runs aapt -> target/generated-sources/r (R.java, app + library packages) + target/resources.ap_
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir, target = new File(project.build.directory)
def h = new DefaultArtifactHandler('aar'); h.extension = 'aar'; h.language = 'java'; h.addedToClasspath = true
def unzip = { File zip, File dir ->
  new ZipFile(zip).withCloseable { z -> z.entries().each { e ->
    def f = new File(dir, e.name)
    if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) throw new IllegalStateException(e.name)
    if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } }
  } }
}
// aapt v1 rejects format= on android: attrs inside declare-styleable (constraintlayout 2.x); aapt2 ignores it
def sanitize = { File res ->
  if (!res.isDirectory()) return
  res.eachDirMatch(~/values.*/) { d -> d.eachFileMatch(~/.*\.xml/) { f ->
    def t = f.getText('UTF-8')
    def u = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
             .replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
    if (u != t) f.write(u, 'UTF-8')
  } }
}
def resDirs = [], pkgs = new LinkedHashSet<String>(), extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(target, "aar/${a.groupId}_${a.artifactId}_${a.baseVersion}")
  if (!new File(dir, '.unpacked').exists()) {
    dir.deleteDir(); dir.mkdirs(); unzip(a.file, dir); sanitize(new File(dir, 'res'))
    new File(dir, '.unpacked').text = a.file.path
  }
  def jar = new File(dir, 'classes.jar')
  if (jar.exists()) { a.file = jar; a.artifactHandler = h }          // now on compile/test classpath
  new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
    def x = new DefaultArtifact(a.groupId, "${a.artifactId}-${j.name - '.jar'}", a.versionRange, a.scope, 'jar', null, h)
    x.file = j; extra << x
  }
  if (a.scope in ['compile', 'runtime']) {                            // not Robolectric's test AARs
    def res = new File(dir, 'res'), rtxt = new File(dir, 'R.txt')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    if (rtxt.exists() && rtxt.length() > 0) {
      def m = new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/
      if (m.find()) pkgs << m.group(1)
    }
  }
}
project.artifacts.addAll(extra)

def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appPkg = (manifest.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
pkgs.remove(appPkg)
def gen = new File(target, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def cmd = [project.properties['android.aapt'] ?: 'aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '--no-version-vectors', '-M', manifest.path,
           '-I', project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
if (!new File(base, 'src/main/res').isDirectory()) cmd = cmd.dropRight(2)
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['-J', gen.path, '-F', new File(target, 'resources.ap_').path]
pkgs << 'com.raltalin.beacon'                                      // TutorialFragment reads com.raltalin.beacon.R
cmd += ['--extra-packages', pkgs.join(':')]
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = p.inputStream.text
if (p.waitFor() != 0) { log.error(out); log.error(cmd.join(' ')); throw new IllegalStateException('aapt failed') }
log.info("aapt ok: ${resDirs.size()} library res dirs, R for ${appPkg} + ${pkgs.size()} library packages")
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)   // stand-ins for outside code (README)
