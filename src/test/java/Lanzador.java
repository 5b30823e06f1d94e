/*
 * Starts a main class or a source file in a child JVM that uses this JVM's java binary and class
 * path, with standard output and error merged into one temporary file. Tests build one, then
 * either call espera to get the exit status or kill proceso themselves, and read what was printed
 * through consola. compruebaRechazos combines these to check that each set of bad arguments ends
 * with status 255 and the expected message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Arranca un programa como lo hace un usuario: en su propio proceso java, con el class path de los
 * tests. Lo que imprime (salida estándar y de errores) queda en un fichero temporal.
 */
class Lanzador {

	final Process proceso;
	final File consola;

	Lanzador(String... args) throws IOException {
		consola = File.createTempFile("consola", ".txt");
		consola.deleteOnExit();
		List<String> comando = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		comando.addAll(Arrays.asList(args));
		// Writing straight to a file means no pipe has to be drained, so the child cannot block on
		// full output, and consola can be read while it is still running.
		proceso = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(consola).start();
	}

	/** Espera a que el proceso acabe por sí mismo (como mucho segundos) y devuelve su estado. */
	int espera(int segundos) throws Exception {
		boolean acabado = proceso.waitFor(segundos, TimeUnit.SECONDS);
		// The process is killed either way. The assertion comes before exitValue, which would
		// throw for a process that is still running.
		proceso.destroyForcibly();
		assertTrue("El proceso no acaba por sí mismo", acabado);
		return proceso.exitValue();
	}

	/** Cada caso: el mensaje esperado y los argumentos de java; el programa acaba con -1 (255) y el mensaje. */
	static void compruebaRechazos(String[][] casos) throws Exception {
		for (String[] caso : casos) {
			Lanzador programa = new Lanzador(Arrays.copyOfRange(caso, 1, caso.length));
			// exit(-1) is seen as 255 because only the low 8 bits of the status reach the parent
			// on Unix-like systems.
			assertEquals(caso[0], 255, programa.espera(30));
			assertTrue(programa.consola(), programa.consola().contains(caso[0]));
		}
	}

	String consola() throws IOException {
		return new String(Files.readAllBytes(consola.toPath()), "UTF-8");
	}
}
