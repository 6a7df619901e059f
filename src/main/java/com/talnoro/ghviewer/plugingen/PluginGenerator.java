/*
 * Command-line generator that builds a new plugin project from text templates. parseTemplates runs
 * fixed steps: read the input and output directories from the arguments, load tag definitions from
 * tags.def, prompt on standard input for each tag's value, create the project, src and package
 * directory tree, load the template list from templates.def, then write each template with its
 * tags replaced. The tag map is the shared state: the constructor and loader fill it, the prompt
 * gives it values, and directory creation and templates read them. Prompting must come before
 * directory creation, which needs the package and project values.
 */
package com.talnoro.ghviewer.plugingen;

import com.talnoro.ghviewer.nls.GHMessages;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class PluginGenerator {
	
	/**
	 * Built-in tags that are always present; their values name the package and project
	 * directories.
	 */
	private static final String TAG_PACKAGE_NAME = "%%PACKAGE_NAME%%";
	private static final String TAG_PROJECT_NAME = "%%PROJECT_NAME%%";
	
	private static final String TAG_FILE_NAME = "tags.def";
	private static final String TEMPLATE_FILE_NAME = "templates.def";
	
	/**
	 * Maps tag text to its Tag; the raw types are why unchecked warnings are suppressed.
	 */
	private final HashMap m_tagMappings = new HashMap();
	private final Vector m_templates = new Vector();
	
	private String m_templateFileName;
	private String m_tagFileName;
	
	private String m_outputRootDir;
	/**
	 * Set only by X_createOutputDirectory and null until then, so templates are converted only
	 * after it has run.
	 */
	private String m_outputDir;
	private String m_inputDir;
	
	public PluginGenerator() {
		// Registered before tags.def is read, so a file line that repeats either tag text is
		// rejected as a duplicate.
		Tag tag = new Tag( TAG_PACKAGE_NAME, GHMessages.PluginGenerator_packageName, GHMessages.PluginGenerator_nameOfJavePackageForJavaFile );
		m_tagMappings.put( tag.getTag(), tag );
		
		tag = new Tag( TAG_PROJECT_NAME, GHMessages.PluginGenerator_projectName, GHMessages.PluginGenerator_nameOfPluginProject );
		m_tagMappings.put( tag.getTag(), tag );
	}
	
	
	/**
	 * The first step that throws stops the rest; directories already created are left in place.
	 */
	public void parseTemplates( String[] p_args ) throws Exception {
		X_getParameters( p_args );
		
		X_loadTags();
		
		X_requestTagValues();
		
		X_createOutputDirectory();
		
		X_loadTemplates();
		
		X_convertTemplates();
	}
	
	private void X_createOutputDirectory() throws Exception {
		String packageName = ((Tag)m_tagMappings.get( TAG_PACKAGE_NAME )).getValue();
		String projectName = ((Tag)m_tagMappings.get( TAG_PROJECT_NAME )).getValue();
		
		System.out.println( "Creating output directory for package: " + packageName ); //$NON-NLS-1$
		
		//
		// Setup output directory
		//
		String curDirectory = m_outputRootDir;
		// mkdir creates only the last path component, so the parent of the output root must
		// already exist.
		X_createDirectory( curDirectory );
		
		curDirectory += File.separator + projectName;
		// Unlike the other levels, the project directory must not exist yet, so an earlier project
		// is never written over.
		X_createProjectDirectory( curDirectory );
		
		curDirectory += File.separator + "src"; //$NON-NLS-1$
		X_createDirectory( curDirectory );
		
		//
		// Split package into parts
		//
		
		String[] packageDirs = packageName.split( "\\." ); //$NON-NLS-1$
		
		for( int i = 0; i < packageDirs.length; i++ ) {
			curDirectory += File.separator + packageDirs[ i ];
			X_createDirectory( curDirectory );
		}
		
		m_outputDir = curDirectory;
		
		System.out.println( "Output directory: " + m_outputDir ); //$NON-NLS-1$
	}

	private void X_createProjectDirectory(String projectDir) throws Exception {
		File file = new File( projectDir );
		
		if( file.exists()) {
			throw new Exception( "Project already exists, cannot overwrite project: " + projectDir ); //$NON-NLS-1$
		}
		
		X_createDirectory( projectDir );
	}

	private void X_createDirectory( String p_directory ) throws Exception {
		File file = new File( p_directory );
		
		if( file.exists() == false ) {
			if( file.mkdir() == false ) {
				throw new Exception( "Failed to create the directory: " + p_directory ); //$NON-NLS-1$
			}
		}
	}

	private void X_convertTemplates() throws Exception {
		Iterator itr = m_templates.iterator();
		
		while( itr.hasNext()) {
			Template template = (Template)itr.next();
			
			// Every template shares the same tag map and output directory.
			template.process( m_inputDir, m_outputDir, m_tagMappings );
		}
	}

	private void X_loadTemplates() throws Exception {
		try( BufferedReader reader = new BufferedReader( new InputStreamReader( new DataInputStream( new FileInputStream( m_templateFileName ))))) {
			String line;
			int lineCount = 0;
			
			while(( line = reader.readLine()) != null ) {
				++lineCount;
				// An empty line splits into one empty column and fails the check below, and a
				// comma inside a name gives too many columns.
				String[] columnData = line.split( "," ); //$NON-NLS-1$
				
				// Exactly two columns: the input file, relative to the input directory, and the
				// output name, relative to the package directory.
				if( columnData.length != 2 ) {
					throw new Exception( "Error while loading tags from file: " + m_templateFileName +
						", tag definition on line - " + lineCount + " requires 2 parameters.\n" +
						"Format: <template input name>,<output name>");
				}
				
				Template template = new Template( columnData[ 0 ], columnData[ 1 ]);
				m_templates.add( template );
			}
			
			System.out.println( "Total template definitions: " + m_templates.size()); //$NON-NLS-1$
		}
	}

	private void X_requestTagValues() throws IOException {
		BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ));
		
		// HashMap iteration order is unspecified, so the prompts can appear in any order.
		Iterator itr = m_tagMappings.values().iterator();
		
		while( itr.hasNext()) {
			Tag tag = (Tag)itr.next();
			
			System.out.println( "\nTag: " + tag.getTag() +
					"\nName: " + tag.getName() +
					"\nDescription: " + tag.getDescription());
			
			System.out.print( "Enter value > " ); //$NON-NLS-1$
			// The whole typed line becomes the value; at the end of input readLine returns null
			// and the value is null.
			tag.setValue( reader.readLine());
		}
	}

	private void X_loadTags() throws Exception {
		try( BufferedReader reader =  new BufferedReader( new InputStreamReader( new DataInputStream( new FileInputStream( m_tagFileName ))))) {
			String line;
			int lineCount = 0;
			
			while(( line = reader.readLine()) != null ) {
				++lineCount;
				String[] columnData = line.split( "," ); //$NON-NLS-1$
				
				// Three columns, in the order tag text, friendly name and description.
				if( columnData.length != 3 ) {
					throw new Exception( "Error while loading tags from file: " + m_tagFileName +
							", tag definition on line - " + lineCount + " requires 3 parameters.\n" +
							"Format: <tag text>,<tag friendly name>,<tag description>");
				}
				
				Tag tag = new Tag( columnData[ 0 ], columnData[ 1 ], columnData[ 2 ]);
				
				// Duplicates are rejected, including repeats of the two built-in tags.
				if( m_tagMappings.containsKey( tag.getTag())) {
					throw new Exception( "Error while loading tags from file: " + m_tagFileName +
							", duplicate tag definition found on line: " + lineCount +
							", <tag text> - " + tag.getTag());
				}
				
				m_tagMappings.put( tag.getTag(), tag );
			}
			
			System.out.println( "Total tag definitions: " + m_tagMappings.size()); //$NON-NLS-1$
		}
	}

	private void X_getParameters(String[] p_args) throws Exception {
		
		// Fewer than two arguments prints the usage and aborts; any extra arguments are ignored.
		if( p_args.length < 2 ) {
			X_outputUsage();
			throw new Exception( "Invalid parameters usage" ); //$NON-NLS-1$
		}
		
		m_inputDir = p_args[ 0 ];
		m_outputRootDir = p_args[ 1 ];
		
		// Both definition files are expected directly inside the input directory.
		m_tagFileName = m_inputDir + File.separator + TAG_FILE_NAME;
		m_templateFileName = m_inputDir + File.separator + TEMPLATE_FILE_NAME;
		
		System.out.println( "Using parameters - " +
				"\nTag Definition File: " + m_tagFileName +
				"\nTemplate Definition File: " + m_templateFileName +
				"\nOutput Root Directory: " + m_outputRootDir );
	}

	private void X_outputUsage() {
		String msg = "Usage parameters: " +
			"\n1./ Template Input Directory" +
			"\n2./ Output Root Directory" + "\n";
		
		System.out.println( msg );
	}
	
	
	/**
	 * Any failure is reduced to its message on standard output, with no stack trace.
	 */
	public static void main( String[] args ) {
		PluginGenerator parser = new PluginGenerator();
		
		try {
			parser.parseTemplates( args );
		} catch (Exception e) {
			System.out.println( "Failed to parse template files: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
