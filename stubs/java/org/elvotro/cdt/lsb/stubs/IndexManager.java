/*
 * Stand-in for the index manager that Eclipse starts with CDT core: the index of the workspace's
 * C/C++ files is built, on first use, by CDT core's own standalone indexer. Index file locations
 * of files under the workspace root carry their workspace path, as Eclipse's do.
 */
package org.elvotro.cdt.lsb.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.core.dom.ILinkage;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.index.IIndexLocationConverter;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.internal.core.index.IndexFileLocation;
import org.eclipse.cdt.internal.core.indexer.FileEncodingRegistry;
import org.eclipse.cdt.internal.core.indexer.StandaloneFastIndexer;
import org.eclipse.cdt.internal.core.pdom.PDOMManager;
import org.eclipse.cdt.internal.core.pdom.dom.c.PDOMCLinkageFactory;
import org.eclipse.cdt.internal.core.pdom.dom.cpp.PDOMCPPLinkageFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Builds one index of every C/C++ file under the workspace root on the first getIndex call and
 * returns that same index from then on; the project and options arguments are ignored, unlike
 * CDT's PDOMManager, which answers for the given project.
 */
public class IndexManager extends PDOMManager {
  private IIndex index;

  @Override
  public synchronized IIndex getIndex(ICProject project, int options) throws CoreException {
    // Built once: files changed later are not re-indexed, unlike CDT's index manager.
    if (index == null) {
      try {
        index = build(WorkingCopy.workspaceRoot());
      } catch (IOException e) {
        throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", "Indexer failed", e));
      }
    }
    return index;
  }

  private static IIndex build(File root) throws IOException, CoreException {
    String rootPath = root.getPath();
    IIndexLocationConverter converter = new IIndexLocationConverter() {
      public IIndexFileLocation fromInternalFormat(String raw) {
        String fullPath = raw.startsWith(rootPath + "/") ? raw.substring(rootPath.length()) : null;
        return new IndexFileLocation(new File(raw).toURI(), fullPath);
      }

      public String toInternalFormat(IIndexFileLocation location) {
        return new File(location.getURI()).getPath();
      }
    };
    File pdom = File.createTempFile("lsb", ".pdom");
    pdom.deleteOnExit();
    StandaloneFastIndexer indexer = new StandaloneFastIndexer(pdom, converter,
        Map.of(ILinkage.C_LINKAGE_NAME, new PDOMCLinkageFactory(), ILinkage.CPP_LINKAGE_NAME, new PDOMCPPLinkageFactory()),
        WorkingCopy.scannerInfo(), new FileEncodingRegistry("UTF-8"), WorkingCopy::languageOf, new NullLogService());
    indexer.setValidSourceUnitNames(Set.of("c", "cc", "cpp", "cxx", "C"));
    List<String> files;
    try (Stream<Path> walk = Files.walk(root.toPath())) {
      files = walk.map(Path::toString).filter(f -> WorkingCopy.languageOf(f) != null).collect(Collectors.toList());
    }
    indexer.rebuild(files, null);
    return indexer.getIndex();
  }
}
