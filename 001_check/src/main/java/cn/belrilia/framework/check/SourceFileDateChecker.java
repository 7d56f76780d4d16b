/*
 * Scans the Java sources of the cn.belrilia.sandao.modules package for uses of java.util.Date and
 * reduces the result to one boolean. checkDateUsageInSourceCode first runs a filesystem pass under
 * user.dir/src/main/java, then a classpath pass. The classpath pass walks that same directory
 * again and uses Spring classpath*: resource lookup only when the directory is absent or cannot be
 * walked. Each pass collects "class:line: text" entries in its own list, judges every line with
 * containsDateUsage and logs what it found. Any entry makes the overall result false.
 */
package cn.belrilia.framework.check;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 源码检查器（Source Code）
 */
public class SourceFileDateChecker {

    private static final Logger logger = LoggerFactory.getLogger(SourceFileDateChecker.class);

    /**
     * Every scan pass is limited to this package's directory or resource tree.
     */
    private static final String TARGET_PACKAGE = "cn.belrilia.sandao.modules";

    // 正则表达式模式
    private static final Pattern DATE_IMPORT_PATTERN = Pattern.compile("import\\s+java\\.util\\.Date;");
    /**
     * Matches a type followed by a name, such as "private Date createTime" or the parameter "Date
     * start"; because the modifier group is optional, any "Date x" pair is enough.
     */
    private static final Pattern DATE_FIELD_PATTERN = Pattern.compile("(private|protected|public)?\\s*\\bDate\\s+\\w+");
    private static final Pattern DATE_WORD_PATTERN = Pattern.compile("\\bDate\\b");
    /**
     * Matches a constructor call such as "new Date()" or "new Date(millis)"; the greedy ".*" lets
     * anything follow on the same line.
     */
    private static final Pattern DATE_NEW_PATTERN = Pattern.compile("new\\s+Date\\(.*\\)");
    /**
     * The same for the fully qualified form, such as "new java.util.Date(0L)".
     */
    private static final Pattern DATE_FULL_NEW_PATTERN = Pattern.compile("new\\s+java\\.util\\.Date\\(.*\\)");

    /**
     * 检查源码中是否使用了已被拒绝的Date类
     */
    public boolean checkDateUsageInSourceCode() {
        // Any unchecked exception from the scans ends in the catch below and fails the check,
        // including an UncheckedIOException raised while a Files.walk stream is being consumed.
        try {
            // 方法1：传统的文件系统扫描
            boolean fileSystemCheck = checkFromFileSystem();
            // A failure here short-circuits, so the classpath pass never runs and never logs.
            if (!fileSystemCheck) {
                logger.debug("文件系统扫描发现违规使用Date");
                return false;
            }

            // 方法2：从类路径扫描源码文件
            boolean classpathCheck = checkFromClasspath();
            if (!classpathCheck) {
                logger.debug("类路径扫描发现违规使用Date");
                return false;
            }

            // Reached only when both passes report no violations, which includes the case where
            // neither found any source file.
            return true;

        } catch (Exception e) {
            logger.error("扫描源码文件时发生错误: ", e);
            return false;
        }
    }

    /**
     * 从类路径扫描源码文件
     */
    private boolean checkFromClasspath() throws IOException {
        // A fresh list per pass, so these violations are independent of those from
        // checkFromFileSystem.
        List<String> violations = new ArrayList<>();

        // 首先检查是否能找到源码目录
        boolean hasSourceDirectory = checkFromStandardSourceDirectory(violations);
        // True means the directory was walked, not that it was clean, so the resource lookup is
        // skipped even when violations were found; the list alone decides the outcome.
        if (hasSourceDirectory) {
            return processViolations(violations, "类路径扫描");
        }

        // 如果找不到标准源码目录，尝试从类路径资源扫描
        PathMatchingResourcePatternResolver resourceResolver =
                new PathMatchingResourcePatternResolver();

        // Dots become slashes, so the package maps to a path such as cn/belrilia/sandao/modules
        // for both directory and resource lookups.
        String packagePath = TARGET_PACKAGE.replace('.', '/');

        // If nothing matches, the loop does nothing and processViolations reports a pass.
        try {
            // 使用Spring的Resource机制查找.java文件
            Resource[] resources = resourceResolver.getResources(
                    "classpath*:" + packagePath + "/**/*.java");

            for (Resource resource : resources) {
                // Unreadable resources are skipped without a log and cannot cause a failure.
                if (resource.isReadable()) {
                    checkResourceForDateUsage(resource, violations);
                }
            }

            return processViolations(violations, "类路径扫描");

        } catch (IOException e) {
            // 如果类路径中找不到.java文件，可能源码不在类路径中
            logger.debug("从类路径扫描源码文件失败", e);
            return true; // 认为检查通过
        }
    }

    /**
     * 从标准源码目录扫描
     */
    private boolean checkFromStandardSourceDirectory(List<String> violations) {
        // Returns false when src/main/java or the package directory is missing or an IOException
        // occurs, and the caller then switches to classpath resources.
        try {
            // 尝试从项目根目录开始查找
            String userDir = System.getProperty("user.dir");
            // Resolved against the JVM working directory, so the outcome depends on where the
            // process was started, for example the module root versus a parent directory.
            Path projectRoot = Paths.get(userDir);

            Path srcPath = projectRoot.resolve("src/main/java");
            if (!Files.exists(srcPath)) {
                return false;
            }

            String packagePath = TARGET_PACKAGE.replace('.', '/');
            Path packageDir = srcPath.resolve(packagePath);

            if (!Files.exists(packageDir)) {
                return false;
            }

            // Walks subdirectories recursively; try-with-resources closes the stream and the
            // directory handles it holds.
            try (Stream<Path> paths = Files.walk(packageDir)) {
                paths.filter(path -> path.toString().endsWith(".java"))
                        .forEach(path -> checkFileForDateUsage(path, violations));
            }

            return true;

        } catch (IOException e) {
            logger.debug("从标准源码目录扫描失败", e);
            return false;
        }
    }

    /**
     * 处理违规结果
     */
    private boolean processViolations(List<String> violations, String scanType) {
        // scanType only labels the log lines; the result depends solely on whether the list is
        // empty.
        if (!violations.isEmpty()) {
            logger.error("❌ 源码检查({})发现以下文件非法使用了java.util.Date:", scanType);
            for (String violation : violations) {
                logger.error("   - {}", violation);
            }
            return false;
        }

        logger.info("✅ 源码检查({})通过，包 {} 下的类未发现非法使用java.util.Date",
                scanType, TARGET_PACKAGE);
        return true;
    }

    /**
     * 传统的文件系统扫描方法
     */
    private boolean checkFromFileSystem() {
        // A missing src/main/java or package directory leaves the list empty, so this pass
        // succeeds when there is nothing to scan.
        try {
            List<String> violations = new ArrayList<>();
            String userDir = System.getProperty("user.dir");
            Path projectRoot = Paths.get(userDir);

            Path srcPath = projectRoot.resolve("src/main/java");
            if (Files.exists(srcPath)) {
                String packagePath = TARGET_PACKAGE.replace('.', '/');
                Path packageDir = srcPath.resolve(packagePath);

                if (Files.exists(packageDir)) {
                    try (Stream<Path> paths = Files.walk(packageDir)) {
                        paths.filter(path -> path.toString().endsWith(".java"))
                                .forEach(path -> checkFileForDateUsage(path, violations));
                    }
                }
            }

            if (!violations.isEmpty()) {
                logger.error("❌ 源码检查发现以下文件非法使用了java.util.Date:");
                for (String violation : violations) {
                    logger.error("   - {}", violation);
                }
                return false;
            }

            logger.info("✅ 源码检查通过，包 {} 下的类未发现非法使用java.util.Date", TARGET_PACKAGE);
            return true;

        } catch (IOException e) {
            // Here an IOException from opening the walk fails the pass, whereas
            // checkFromStandardSourceDirectory treats it as the signal to fall back.
            logger.error("文件系统扫描发生错误: ", e);
            return false;
        }
    }

    /**
     * 检查文件中是否使用了Date类（文件系统版本）
     */
    private void checkFileForDateUsage(Path filePath, List<String> violations) {
        try {
            String className = getClassNameFromPath(filePath);
            // Reads the whole file as UTF-8, the Files.readAllLines default; a file that is not
            // valid UTF-8 throws, gets a debug log and adds no violations.
            List<String> lines = Files.readAllLines(filePath);

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (containsDateUsage(line)) {
                    // Entries look like "cn.belrilia.sandao.modules.a.Foo:12: private Date
                    // created;", with i + 1 turning the zero-based index into a line number.
                    violations.add(String.format("%s:%d: %s", className, i + 1, line.trim()));
                }
            }
        } catch (IOException e) {
            logger.debug("读取文件失败: {}", filePath.toString(), e);
        }
    }

    /**
     * 从文件路径获取类名（文件系统版本）
     */
    private String getClassNameFromPath(Path path) {
        try {
            String pathStr = path.toString();
            // Searching with the platform separator finds the source root on any OS; -1 means the
            // path lies outside a src/main/java tree.
            int srcIndex = pathStr.indexOf("src" + File.separator + "main" + File.separator + "java");
            if (srcIndex == -1) {
                return "Unknown";
            }

            // The literal has the same length as the separator form, and + 1 skips the trailing
            // separator: ".../src/main/java/cn/belrilia/sandao/modules/Foo.java" leaves
            // "cn/belrilia/sandao/modules/Foo.java".
            String relativePath = pathStr.substring(srcIndex + "src/main/java".length() + 1);
            if (!relativePath.endsWith(".java")) {
                return "Unknown";
            }

            // Drops the five characters of ".java" and turns separators into dots, giving
            // "cn.belrilia.sandao.modules.Foo".
            return relativePath.substring(0, relativePath.length() - 5)
                    .replace(File.separator, ".");

        } catch (Exception e) {
            logger.debug("无法从路径获取类名: {}", path.toString(), e);
            return "Unknown";
        }
    }

    /**
     * 检查Spring Resource中是否使用了Date类
     */
    private void checkResourceForDateUsage(Resource resource, List<String> violations) {
        // The reader decodes with the platform default charset, unlike the UTF-8 default of the
        // filesystem pass; both streams close after the loop or on error.
        try (InputStream is = resource.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            // getURI can throw IOException, which the catch below also handles, so such a resource
            // adds nothing.
            String className = getClassNameFromResourcePath(resource.getURI().toString());
            String line;
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                // Incremented before the check, so the first line is reported as 1.
                lineNumber++;
                if (containsDateUsage(line)) {
                    violations.add(String.format("%s:%d: %s", className, lineNumber, line.trim()));
                }
            }
        } catch (IOException e) {
            logger.debug("读取资源文件失败: {}", resource.getFilename(), e);
        }
    }

    /**
     * 从Resource路径获取类名
     */
    private String getClassNameFromResourcePath(String resourcePath) {
        try {
            // 处理jar包中的路径
            if (resourcePath.contains("!/") && !resourcePath.startsWith("jar:")) {
                // A "jar:" URL keeps its prefix for the jar branch below, which takes the path
                // after the last "!/"; for other URLs everything before the first "!/" is cut off.
                resourcePath = resourcePath.substring(resourcePath.indexOf("!/") + 2);
            }

            // 处理jar包路径
            if (resourcePath.startsWith("jar:") || resourcePath.contains(".jar!")) {
                // 从jar包中提取相对路径
                int jarIndex = resourcePath.lastIndexOf("!/");
                if (jarIndex != -1) {
                    // Example: "jar:file:/app/lib.jar!/cn/belrilia/sandao/modules/Foo.java" gives
                    // "cn/belrilia/sandao/modules/Foo.java" and then
                    // "cn.belrilia.sandao.modules.Foo"; lastIndexOf picks the innermost entry of
                    // nested "!/" paths.
                    String pathInJar = resourcePath.substring(jarIndex + 2);
                    if (pathInJar.endsWith(".java")) {
                        return pathInJar.substring(0, pathInJar.length() - 5)
                                .replace('/', '.');
                    }
                }
                // A jar URL without "!/", or one not ending in .java, gives "Unknown" without
                // trying the later rules.
                return "Unknown";
            }

            // 查找src/main/java路径
            int srcMainJavaIndex = resourcePath.indexOf("src/main/java/");
            if (srcMainJavaIndex != -1) {
                // For "file:/work/src/main/java/cn/x/Foo.java" the text after the marker is
                // "cn/x/Foo.java", giving "cn.x.Foo".
                String relativePath = resourcePath.substring(srcMainJavaIndex + "src/main/java/".length());
                if (relativePath.endsWith(".java")) {
                    return relativePath.substring(0, relativePath.length() - 5)
                            .replace('/', '.');
                }
            }

            // 查找target/classes路径
            int targetClassesIndex = resourcePath.indexOf("/target/classes/");
            if (targetClassesIndex != -1) {
                // Covers .java files copied into the build output directory, mapped the same way
                // as the source-root case.
                String classPath = resourcePath.substring(targetClassesIndex + "/target/classes/".length());
                if (classPath.endsWith(".java")) {
                    return classPath.substring(0, classPath.length() - 5)
                            .replace('/', '.');
                }
            }

            // 最后尝试从文件名推断
            int lastSlash = resourcePath.lastIndexOf('/');
            int lastDot = resourcePath.lastIndexOf('.');
            // Requiring the dot after the last slash ignores dots in directory names;
            // "file:/tmp/Foo.java" gives "Foo".
            if (lastSlash != -1 && lastDot > lastSlash) {
                return resourcePath.substring(lastSlash + 1, lastDot);
            }

            return "Unknown";

        } catch (Exception e) {
            logger.debug("无法从资源路径获取类名: {}", resourcePath, e);
            return "Unknown";
        }
    }

    /**
     * 检查行是否使用了Date类
     */
    private boolean containsDateUsage(String line) {
        if (line == null) {
            return false;
        }

        String trimmedLine = line.trim();

        // 跳过注释行
        if (trimmedLine.startsWith("//") || trimmedLine.startsWith("/*") || trimmedLine.startsWith("*")) {
            // Only whole-line comments are skipped, including Javadoc lines starting with "*";
            // code with a trailing comment is still checked, as is a block-comment line that does
            // not start with "*".
            return false;
        }

        // 检查import语句
        if (trimmedLine.startsWith("import") && trimmedLine.contains("java.util.Date") &&
                !trimmedLine.contains("LocalDate")) {
            // Any line naming LocalDate, which also covers LocalDateTime, is exempt from this rule
            // and the next, even if it also names java.util.Date.
            return true;
        }

        // 检查Date类的使用
        if (trimmedLine.contains("java.util.Date") && !trimmedLine.contains("LocalDate")) {
            return true;
        }

        // Constructor calls have no LocalDate exemption, so "new Date()" is flagged on any
        // non-comment line.
        if (DATE_NEW_PATTERN.matcher(trimmedLine).find() ||
                DATE_FULL_NEW_PATTERN.matcher(trimmedLine).find()) {
            return true;
        }

        // "private Date createTime;" matches, while "private LocalDate createTime;" fails the
        // pattern because "Date" is not a whole word there.
        if (DATE_FIELD_PATTERN.matcher(trimmedLine).find() &&
                !trimmedLine.contains("LocalDate") && !trimmedLine.contains("LocalDateTime")) {
            return true;
        }

        // This last rule is broad: any non-comment line containing the word "Date" plus a modifier,
        // ")" or "=" is flagged; names like "updateDate(" or "DateUtils" are not the word.
        if (DATE_WORD_PATTERN.matcher(trimmedLine).find() &&
                (trimmedLine.contains("public") || trimmedLine.contains("private") ||
                        trimmedLine.contains("protected") || trimmedLine.contains(")") ||
                        trimmedLine.contains("=")) &&
                !trimmedLine.contains("LocalDate") && !trimmedLine.contains("LocalDateTime")) {
            return true;
        }

        // Reached by lines where "Date" appears only inside a longer identifier, or where none of
        // the listed tokens occur.
        return false;
    }
}
