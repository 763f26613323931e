package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Stand-in for the TVs on the network (DLNA renderers are devices, not rebuilt here), written from
 * DlnaClient's calls. It answers an SSDP M-SEARCH for MediaRenderer:1 on UDP port 1900 of [endereco]
 * with one LOCATION per device description, serves those descriptions over HTTP ("{base}" in them
 * stands for its own http://address:port) and takes SOAP POSTs at any other path: it parses the body
 * as XML, keeps the action and its arguments in [acoes] and answers 200 to a well-formed AVTransport
 * action, 500 otherwise. Like a TV, it only takes a CurrentURI that it can fetch over http-get.
 */
class TvDlna(endereco: String, vararg descricoes: String = arrayOf(descricao("TV da Sala"))) : Closeable {

    data class Acao(val nome: String, val argumentos: Map<String, String>)

    val acoes = CopyOnWriteArrayList<Acao>()
    private val udp = DatagramSocket(InetSocketAddress(endereco, 1900))
    private val http = HttpServer.create(InetSocketAddress(endereco, 0), 0)
    val base = "http://$endereco:${http.address.port}"
    private val paginas = descricoes.map { it.replace("{base}", base) }

    init {
        http.createContext("/") { responder(it) }
        http.start()
        Thread { escutar() }.apply { isDaemon = true }.start()
    }

    private fun escutar() {
        val buffer = ByteArray(2048)
        while (true) {
            val busca = DatagramPacket(buffer, buffer.size)
            try { udp.receive(busca) } catch (e: IOException) { return }
            val texto = String(busca.data, 0, busca.length, Charsets.UTF_8)
            if (!texto.startsWith("M-SEARCH") || !texto.contains("MediaRenderer:1")) continue
            // Each reply carries only ST and LOCATION and is sent from a socket bound to one
            // unicast address; UPnP devices also send headers such as CACHE-CONTROL, EXT, SERVER
            // and USN, and listen on the SSDP multicast group.
            paginas.indices.forEach { i ->
                val resposta = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                    "LOCATION: $base/descricao/$i.xml\r\n\r\n").toByteArray(Charsets.UTF_8)
                udp.send(DatagramPacket(resposta, resposta.size, busca.socketAddress))
            }
        }
    }

    private fun responder(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        val pagina = Regex("/descricao/(\\d+)\\.xml").matchEntire(caminho)?.let { paginas[it.groupValues[1].toInt()] }
        val (codigo, corpo) = when {
            troca.requestMethod == "GET" && pagina != null -> 200 to pagina
            // A POST gets an empty body either way, whereas a UPnP device answers with a SOAP
            // envelope holding the action's response, or a SOAP fault with a UPnPError code on
            // failure.
            troca.requestMethod == "POST" -> (if (executar(troca)) 200 else 500) to ""
            else -> 404 to ""
        }
        val bytes = corpo.toByteArray(Charsets.UTF_8)
        troca.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private fun executar(troca: HttpExchange): Boolean = try {
        val fabrica = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val corpo = fabrica.newDocumentBuilder().parse(troca.requestBody)
            .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0)
        val acao = elementos(corpo).single()
        if (acao.namespaceURI != "urn:schemas-upnp-org:service:AVTransport:1") false else {
            val argumentos = elementos(acao).associate { it.localName to it.textContent }
            acoes += Acao(acao.localName, argumentos)
            acao.localName != "SetAVTransportURI" || argumentos["CurrentURI"].orEmpty().matches(Regex("https?://.+"))
        }
    } catch (e: Exception) {
        false
    }

    private fun elementos(no: org.w3c.dom.Node) =
        (0 until no.childNodes.length).map { no.childNodes.item(it) }.filterIsInstance<Element>()

    override fun close() {
        udp.close()
        http.stop(0)
    }

    companion object {
        /** A MediaRenderer description; a null [nome] leaves out friendlyName. */
        fun descricao(nome: String?, controle: String = "controle/AVTransport", urlBase: String? = null,
                      servico: String = "AVTransport") =
            "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
                (urlBase?.let { "<URLBase>$it</URLBase>" } ?: "") +
                "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
                (nome?.let { "<friendlyName>$it</friendlyName>" } ?: "") +
                "<serviceList><service><serviceType>urn:schemas-upnp-org:service:$servico:1</serviceType>" +
                "<controlURL>$controle</controlURL></service></serviceList></device></root>"
    }
}
