/*
 * Runs Dmyr in its own JVM against small shell scripts and checks the output file it appends to.
 * Each period must add one cycle: a date header, the script's error output prefixed by ERROR:, and
 * then its standard output. Scripts live in a fresh temporary folder for each test. recoge polls
 * the file while Dmyr runs and kills it afterwards, and the other tests check that bad arguments
 * and a script that cannot run make the program end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DmyrTest {

	// Cada ciclo: cabecera con la fecha entre líneas en blanco, el error y después la salida estándar
	static final String CICLO = "\n\n######### \\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\d{4} #########\n\n"
			+ "ERROR: fallo\nhola\nlinea2\n\n";

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	File guion(String nombre, boolean ejecutable) throws Exception {
		return guion(nombre, ejecutable, "echo hola\necho fallo >&2\necho linea2\n");
	}

	/**
	 * Every script starts with a /bin/sh shebang. ejecutable false leaves a readable file that
	 * cannot be run.
	 */
	File guion(String nombre, boolean ejecutable, String ordenes) throws Exception {
		File guion = carpeta.newFile(nombre);
		Files.write(guion.toPath(), ("#!/bin/sh\n" + ordenes).getBytes("UTF-8"));
		guion.setExecutable(ejecutable);
		return guion;
	}

	/** Lanza Dmyr con periodo 1 y devuelve el fichero de salida cuando tiene veces "hola" (como mucho 20 s). */
	String recoge(File guion, int veces) throws Exception {
		File salida = new File(carpeta.getRoot(), "salida.txt");
		Lanzador dmyr = new Lanzador("Dmyr", "1", salida.toString(), guion.toString());
		String texto = "";
		try {
			// split with limit -1 gives one more piece than there are occurrences, so the loop
			// continues while fewer than veces hola have been written. With veces 2, a text
			// holding two hola splits into 3 pieces and ends the loop. 200 rounds of 100 ms cap
			// the wait at about 20 s.
			for (int i = 0; i < 200 && texto.split("hola", -1).length <= veces; i++) {
				Thread.sleep(100);
				texto = salida.exists() ? new String(Files.readAllBytes(salida.toPath()), "UTF-8") : "";
			}
		} finally {
			// The process is killed and reaped whatever count was reached, so it never outlives
			// the test. A text that is too short then fails the caller's assertion, which prints
			// it.
			dmyr.proceso.destroyForcibly().waitFor();
		}
		return texto;
	}

	@Test
	public void recogeCadaCicloEnElFichero() throws Exception {
		String texto = recoge(guion("programa.sh", true), 2);
		// matches needs the whole file to be exactly two cycles, with nothing before the first
		// header or after the second cycle's trailing blank line.
		assertTrue(texto, texto.matches("(" + CICLO + "){2}"));
	}

	@Test
	public void recogeMuchaSalidaDeErroresAntesQueLaEstandar() throws Exception {
		// Más errores de los que caben en la tubería antes de escribir nada en la salida estándar
		String texto = recoge(guion("errores.sh", true, "head -c 200000 /dev/zero | tr '\\0' x >&2\necho hola\n"), 1);
		// The 200000 x must appear whole after a single ERROR: and be followed by hola. (?s) lets
		// .* run across the surrounding headers and newlines.
		assertTrue(texto.length() + " caracteres", texto.matches("(?s).*ERROR: x{200000}\nhola\n.*"));
	}

	@Test
	public void rechazaLosArgumentosIncorrectos() throws Exception {
		String existente = guion("programa.sh", true).toString();
		String salida = new File(carpeta.getRoot(), "salida.txt").toString();
		// Each row holds the expected message followed by the java arguments: one argument too
		// few, a non-numeric period, and an executable path that does not exist.
		Lanzador.compruebaRechazos(new String[][] {
				{ "Invalid number of parameters", "Dmyr", "1", salida },
				{ "Formato de periodo", "Dmyr", "cinco", salida, existente },
				{ "Imposible leer el ejecutable", "Dmyr", "1", salida, existente + ".no" } });
	}

	@Test
	public void acabaSiElEjecutableNoPuedeLanzarse() throws Exception {
		File salida = new File(carpeta.getRoot(), "salida.txt");
		Lanzador dmyr = new Lanzador("Dmyr", "1", salida.toString(), guion("sinpermiso.sh", false).toString());
		// espera fails the test unless Dmyr exits within 10 s; the exit status is not checked. Two
		// pieces from split means the message is printed exactly once, not once per period.
		dmyr.espera(10);
		assertEquals(dmyr.consola(), 2, dmyr.consola().split("Cannot run program", -1).length);
	}
}
