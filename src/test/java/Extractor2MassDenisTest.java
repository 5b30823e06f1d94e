/*
 * Tests Extractor2MassDenis end to end by running it in its own JVM against a local HTTP server
 * from stubs that answers its catalogue queries, then parsing the VOTable file it writes. The
 * server starts once for the whole class on a free port. Its address reaches the extractor as the
 * vizier.url system property. extrae runs one query and reduces the file to the column names plus
 * each row's RA and Dec, which the tests compare for a 2MASS equatorial box and a DENIS galactic
 * box; a further test checks argument errors.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Extractor2MassDenisTest {

	static Lanzador vizier;	// el sustituto de VizieR de stubs/
	static String propiedadUrl;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@BeforeClass
	public static void arrancaVizier() throws Exception {
		// Binding port 0 lets the system choose a free port. It is closed straight away so the
		// server can bind it.
		ServerSocket libre = new ServerSocket(0);
		int puerto = libre.getLocalPort();
		libre.close();
		// The java launcher given a .java path compiles and runs that single source file, so the
		// server needs no separate build step.
		vizier = new Lanzador("stubs/VizierStandIn.java", "" + puerto);
		propiedadUrl = "-Dvizier.url=http://127.0.0.1:" + puerto + "/viz-bin/votable";
		// Polls until the server accepts a connection, retrying 300 times 100 ms apart (about 30
		// s). After that the last connection error is rethrown.
		for (int intento = 0; ; intento++) {
			try {
				new Socket("127.0.0.1", puerto).close();
				return;
			} catch (IOException ex) {
				if (intento == 300)
					throw ex;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void paraVizier() {
		vizier.proceso.destroyForcibly();
	}

	/** Ejecuta el extractor y devuelve los nombres de los FIELD y "RA Dec" de cada fila del VOTable. */
	List<List<String>> extrae(String... args) throws Exception {
		File salida = new File(carpeta.getRoot(), "salida.xml");
		// The -D option goes ahead of the class name so the JVM reads it as a system property
		// instead of handing it to main. The output path is always the last argument.
		List<String> comando = new ArrayList<String>(Arrays.asList(propiedadUrl, "Extractor2MassDenis"));
		comando.addAll(Arrays.asList(args));
		comando.add(salida.toString());
		Lanzador extractor = new Lanzador(comando.toArray(new String[0]));
		int estado = extractor.espera(60);
		// A non-zero exit fails here, with everything the extractor printed as the message.
		assertEquals(extractor.consola(), 0, estado);

		// The default factory is not namespace-aware, so getElementsByTagName matches the plain
		// element names FIELD, TR and TD.
		Document votable = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(salida);
		List<String> columnas = new ArrayList<String>();
		NodeList fields = votable.getElementsByTagName("FIELD");
		for (int i = 0; i < fields.getLength(); i++)
			columnas.add(fields.item(i).getAttributes().getNamedItem("name").getNodeValue());
		List<String> posiciones = new ArrayList<String>();
		NodeList filas = votable.getElementsByTagName("TR");
		for (int i = 0; i < filas.getLength(); i++) {
			NodeList celdas = ((Element) filas.item(i)).getElementsByTagName("TD");
			// Every row must have one cell per FIELD. Cells 2 and 3 are RAJ2000 and DEJ2000, which
			// the expected column lists place after _Glon and _Glat.
			assertEquals(columnas.size(), celdas.getLength());
			posiciones.add(celdas.item(2).getTextContent() + " " + celdas.item(3).getTextContent());
		}
		return Arrays.asList(columnas, posiciones);
	}

	@Test
	public void extraeLasFuentes2MassDeLaCaja() throws Exception {
		// The four expected rows are those inside the box, in the order they appear in the
		// server's data file.
		List<List<String>> votable = extrae("2mass", "eq", "10.68", "41.27", "5");
		assertEquals(Arrays.asList("_Glon", "_Glat", "RAJ2000", "DEJ2000", "Jmag", "e_Jmag", "Hmag", "e_Hmag",
				"Kmag", "e_Kmag", "Qflg", "Rflg", "Bflg", "Cflg", "Xflg", "Aflg", "JD"), votable.get(0));
		assertEquals(Arrays.asList("10.68000 41.27000", "10.65000 41.30000", "10.78000 41.25000", "10.70000 41.20000"),
				votable.get(1));
	}

	@Test
	public void extraeLasFuentesDenisDeUnaCajaGalactica() throws Exception {
		// This galactic centre falls where the expected rows lie, near RA 10.68 and Dec 41.27, so
		// the same sky area is queried in the other frame.
		List<List<String>> votable = extrae("denis", "gal", "121.1706", "-21.5719", "5");
		assertEquals(Arrays.asList("_Glon", "_Glat", "RAJ2000", "DEJ2000", "Imag", "e_Imag", "Jmag", "e_Jmag",
				"Kmag", "e_Kmag", "Iflg", "Jflg", "Kflg", "mult", "ObsJD"), votable.get(0));
		assertEquals(Arrays.asList("10.68000 41.27000", "10.69000 41.29000", "10.64000 41.25000"), votable.get(1));
	}

	@Test
	public void rechazaLosArgumentosIncorrectos() throws Exception {
		String salida = new File(carpeta.getRoot(), "salida.xml").toString();
		// The cases are: the output path missing, an unknown catalogue, the ecl system, a
		// longitude of 361, and a non-numeric longitude. Each must exit with 255 and print its
		// message.
		Lanzador.compruebaRechazos(new String[][] {
				{ "Invalid number of parameters", "Extractor2MassDenis", "2mass", "eq", "10", "41", "5" },
				{ "Invalid catalog", "Extractor2MassDenis", "sdss", "eq", "10", "41", "5", salida },
				{ "Invalid coordinates system", "Extractor2MassDenis", "2mass", "ecl", "10", "41", "5", salida },
				{ "Invalid lon value", "Extractor2MassDenis", "2mass", "eq", "361", "41", "5", salida },
				{ "Bad Number format", "Extractor2MassDenis", "2mass", "eq", "diez", "41", "5", salida } });
	}
}
