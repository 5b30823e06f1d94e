/*
 * SUSTITUTO DE VIZIER (stand-in), no el servicio real: VizieR no se alcanza desde estas máquinas.
 * Servidor HTTP pequeño, sin dependencias, que contesta en 127.0.0.1 las consultas votable que envía
 * Extractor2MassDenis, con los datos inventados de stubs/2mass.tsv y stubs/denis.tsv (se leen desde
 * la raíz del proyecto).
 *
 * Uso: java stubs/VizierStandIn.java <puerto>
 *      y el programa con -Dvizier.url=http://127.0.0.1:<puerto>/viz-bin/votable
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VizierStandIn {

	// Catálogos servidos: identificador de VizieR -> fichero de datos
	static final Map<String, String> CATALOGOS = Map.of("II/246/out", "2mass.tsv", "B/denis/denis", "denis.tsv");

	// Rotación de ecuatoriales J2000 a galácticas
	static final double[][] ROTACION = {
		{ -0.0548755604, -0.8734370902, -0.4838350155 },
		{  0.4941094279, -0.4448296300,  0.7469822445 },
		{ -0.8676661490, -0.1980763734,  0.4559837762 } };

	public static void main(String[] args) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		servidor.createContext("/viz-bin/votable", VizierStandIn::responde);
		servidor.start();
		System.out.println("Sustituto de VizieR en http://127.0.0.1:" + args[0] + "/viz-bin/votable");
		}

	static void responde(HttpExchange intercambio) throws IOException {
		int estado = 200;
		String respuesta;
		try {
			respuesta = votable(parametros(intercambio.getRequestURI().getRawQuery()));
			}catch(Exception ex){
				estado = 400;
				respuesta = "ERROR : " + ex.getMessage() + "\n";
				}
		byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
		intercambio.sendResponseHeaders(estado, bytes.length);
		try (OutputStream cuerpo = intercambio.getResponseBody()) {
			cuerpo.write(bytes);
			}
		}

	// Parámetros de la consulta; uno que se repite (-out) guarda todos sus valores en orden
	static Map<String, List<String>> parametros(String consulta) {
		Map<String, List<String>> parametros = new HashMap<>();
		for (String par : (consulta == null ? "" : consulta).split("&")) {
			String[] partes = par.split("=", 2);
			String valor = partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "";
			parametros.computeIfAbsent(URLDecoder.decode(partes[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(valor);
			}
		return parametros;
		}

	static String parametro(Map<String, List<String>> parametros, String nombre) {
		if (!parametros.containsKey(nombre))
			throw new IllegalArgumentException("Missing parameter " + nombre);
		return parametros.get(nombre).get(0);
		}

	static String votable(Map<String, List<String>> parametros) throws IOException {
		String fuente = parametro(parametros, "-source");
		if (!CATALOGOS.containsKey(fuente))
			throw new IllegalArgumentException("Unknown catalogue " + fuente);
		String marco = parametro(parametros, "-c.eq");
		// This stub accepts only J2000 and Galactic and answers any other frame with status 400
		// and a plain-text error, whereas VizieR also accepts other -c.eq values such as B1950.
		if (!marco.equals("J2000") && !marco.equals("Galactic"))
			throw new IllegalArgumentException("Unknown frame " + marco);
		String[] centro = parametro(parametros, "-c").trim().split("\\s+");
		double lon0 = Double.parseDouble(centro[0]);
		double lat0 = Double.parseDouble(centro[1]);
		double radio = Double.parseDouble(parametro(parametros, "-c.r")) / 60;	// arcmin -> grados
		long maximo = parametros.containsKey("-out.max") ? Long.parseLong(parametro(parametros, "-out.max")) : Long.MAX_VALUE;

		// Columnas de salida: primero las de -out.add, después cada -out una sola vez
		Set<String> columnas = new LinkedHashSet<>();
		if (parametros.containsKey("-out.add"))
			columnas.addAll(List.of(parametro(parametros, "-out.add").split(",")));
		columnas.addAll(parametros.getOrDefault("-out", List.of()));

		// Lectura del catálogo: líneas de datos separadas por tabuladores, la primera con los nombres
		List<String> lineas = new ArrayList<>();
		for (String linea : Files.readAllLines(Paths.get("stubs", CATALOGOS.get(fuente))))
			if (!linea.isBlank() && !linea.startsWith("#"))
				lineas.add(linea);
		String[] nombres = lineas.get(0).split("\t");
		List<Map<String, String>> todas = new ArrayList<>();
		List<Map<String, String>> filas = new ArrayList<>();
		for (String linea : lineas.subList(1, lineas.size())) {
			String[] valores = linea.split("\t");
			Map<String, String> fila = new LinkedHashMap<>();
			for (int i = 0; i < nombres.length; i++)
				fila.put(nombres[i], valores[i]);
			double ra = Double.parseDouble(fila.get("RAJ2000"));
			double dec = Double.parseDouble(fila.get("DEJ2000"));
			double[] gal = aGalacticas(ra, dec);
			fila.put("_Glon", String.format(Locale.ROOT, "%.6f", gal[0]));
			fila.put("_Glat", String.format(Locale.ROOT, "%.6f", gal[1]));
			todas.add(fila);

			// Caja en el sistema de la consulta, con la longitud tomada módulo 360
			double lon = marco.equals("Galactic") ? gal[0] : ra;
			double lat = marco.equals("Galactic") ? gal[1] : dec;
			double dLon = ((lon - lon0) % 360 + 540) % 360 - 180;
			// This stub keeps a source when it falls inside a box of half-width -c.r on each axis,
			// with the longitude offset scaled by the cosine of the centre latitude. VizieR takes
			// -c.r as the radius of a circle, so this stub also returns sources near the box
			// corners that VizieR would leave out.
			if (Math.abs(lat - lat0) <= radio && Math.abs(dLon) * Math.cos(Math.toRadians(lat0)) <= radio
					&& filas.size() < maximo)
				filas.add(fila);
			}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<VOTABLE version=\"1.2\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.2\">\n"
				+ "<RESOURCE name=\"" + fuente + "\">\n<TABLE name=\"" + fuente + "\">\n");
		for (String columna : columnas) {
			if (!todas.get(0).containsKey(columna))
				throw new IllegalArgumentException("Unknown column " + columna);
			// double si todos los valores del catálogo llevan decimales, si no texto
			boolean numerica = todas.stream().allMatch(f -> f.get(columna).matches("-?[0-9]*\\.[0-9]+"));
			xml.append("<FIELD name=\"").append(columna)
				.append(numerica ? "\" datatype=\"double\"/>\n" : "\" datatype=\"char\" arraysize=\"*\"/>\n");
			}
		xml.append("<DATA><TABLEDATA>\n");
		for (Map<String, String> fila : filas) {
			xml.append("<TR>");
			for (String columna : columnas)
				xml.append("<TD>").append(fila.get(columna)).append("</TD>");
			xml.append("</TR>\n");
			}
		return xml.append("</TABLEDATA></DATA>\n</TABLE>\n</RESOURCE>\n</VOTABLE>\n").toString();
		}

	static double[] aGalacticas(double ra, double dec) {
		double a = Math.toRadians(ra);
		double d = Math.toRadians(dec);
		double[] v = { Math.cos(d) * Math.cos(a), Math.cos(d) * Math.sin(a), Math.sin(d) };
		double[] g = new double[3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				g[i] += ROTACION[i][j] * v[j];
		return new double[] { (Math.toDegrees(Math.atan2(g[1], g[0])) + 360) % 360, Math.toDegrees(Math.asin(g[2])) };
		}
}
