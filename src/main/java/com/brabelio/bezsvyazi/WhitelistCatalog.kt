/*
 * Builds a fixed catalogue of named sites, grouped under titles, and hands it out with repeats
 * removed. Each raw category is written as a title followed by a mix of name-to-domain pairs and
 * bare names, which category() turns into entries. categories() walks the groups in declaration
 * order and keeps only the first entry for each deduplication key across all groups. The key is
 * the trimmed, lowercased domain, or the name stripped of punctuation, symbols and whitespace when
 * there is no domain. Every call starts from an empty seen-set, so earlier calls never affect the
 * result.
 */
package com.brabelio.bezsvyazi

import java.util.Locale

object WhitelistCatalog {
    /**
     * Категории без повторов: запись, чей домен (или нормализованное имя) уже встречался,
     * отбрасывается; опустевшие категории пропускаются.
     */
    fun categories(): List<WhitelistCategory> {
        // One set is shared by all categories, so a key first seen in an earlier group also
        // suppresses the entry in any later group.
        val seenKeys = mutableSetOf<String>()
        return rawCategories
            .mapNotNull { category ->
                val unique = category.entries.filter { seenKeys.add(it.deduplicationKey()) }
                // A group whose entries were all repeats maps to null, and mapNotNull drops it;
                // copy keeps the original title.
                if (unique.isEmpty()) null else category.copy(entries = unique)
            }
    }

    /**
     * Declaration order decides which duplicate survives, because categories() keeps the first
     * occurrence it meets.
     */
    private val rawCategories = listOf(
        category(
            title = "Связь и сервисы",
            "Яндекс" to "yandex.ru",
            "Mail.ru" to "mail.ru",
            "2ГИС" to "2gis.ru",
            "Почта России" to "pochta.ru",
            "RuStore" to "rustore.ru",
            "Дзен" to "dzen.ru",
            "Gismeteo" to "gismeteo.ru",
            "Рамблер" to "rambler.ru",
            "Операторы связи (МТС, Билайн, МегаФон, T2, Ростелеком)",
        ),
        category(
            title = "Банки и финансы",
            "Сбербанк" to "sberbank.ru",
            "Т-Банк" to "tbank.ru",
            "ВТБ" to "vtb.ru",
            "Альфа-Банк" to "alfabank.ru",
            "МТС Банк" to "mtsbank.ru",
            "ПСБ" to "psbank.ru",
            "Банк России" to "cbr.ru",
            "Мир" to "mironline.ru",
            "НСПК" to "nspk.ru",
            "Московская биржа" to "moex.com",
            "Банки.ру" to "banki.ru",
        ),
        category(
            title = "СМИ и новости",
            "РИА Новости" to "ria.ru",
            "ТАСС" to "tass.ru",
            "РБК" to "rbc.ru",
            "Лента" to "lenta.ru",
            "Газета.Ru" to "gazeta.ru",
            "Коммерсант" to "kommersant.ru",
            "Ведомости" to "vedomosti.ru",
            "Известия" to "iz.ru",
            "Первый канал" to "1tv.ru",
            "НТВ" to "ntv.ru",
            "Россия-1" to "vgtrk.ru",
            "Матч ТВ" to "matchtv.ru",
            "RT" to "rt.com",
        ),
        category(
            title = "Социальные сети и видео",
            "ВКонтакте" to "vk.com",
            "Одноклассники" to "ok.ru",
            "Rutube" to "rutube.ru",
            "VK Видео" to "vkvideo.ru",
            "Кинопоиск" to "kinopoisk.ru",
            "Иви" to "ivi.ru",
            "Okko" to "okko.tv",
            "PREMIER" to "premier.one",
            "Yappy" to "yappy.media",
        ),
        category(
            title = "Маркетплейсы и доставка",
            "Ozon" to "ozon.ru",
            "Wildberries" to "wildberries.ru",
            "Мегамаркет" to "megamarket.ru",
            "Avito" to "avito.ru",
            "Купер (СберМаркет)" to "kuper.ru",
            "Самокат" to "samokat.ru",
            "Вкусвилл" to "vkusvill.ru",
            "Магнит" to "magnit.ru",
            "Пятёрочка" to "5ka.ru",
            "Перекрёсток" to "perekrestok.ru",
            "Детский мир" to "detmir.ru",
            "Петрович" to "petrovich.ru",
        ),
        category(
            title = "Путешествия и транспорт",
            "РЖД" to "rzd.ru",
            "Аэрофлот" to "aeroflot.ru",
            "Победа" to "pobeda.aero",
            "ТуТу" to "tutu.ru",
            "Максим" to "maxim.ru",
            "Ситидрайв" to "citydrive.ru",
            "СДЭК" to "cdek.ru",
            "Деловые линии" to "dellin.ru",
        ),
        category(
            title = "Государство",
            "Госуслуги" to "gosuslugi.ru",
            "Mos.ru" to "mos.ru",
            "Налоговая (ФНС)" to "nalog.gov.ru",
            "Сайт Президента (Кремль)" to "kremlin.ru",
            "ГИС ЖКХ" to "dom.gosuslugi.ru",
            "Честный ЗНАК" to "честныйзнак.рф",
            "Мой бизнес / РСВ" to "rsv.ru",
        ),
        category(
            title = "Бизнес",
            "HeadHunter" to "hh.ru",
            "Тензор / СБИС" to "tensor.ru",
            "СКБ Контур" to "kontur.ru",
            "Эвотор" to "evotor.ru",
            "Россети" to "rosseti.ru",
        ),
    )

    /**
     * Each vararg element is either a name-to-domain Pair or a bare name, such as the carrier line
     * in the first group, which gets no domain.
     */
    @Suppress("UNCHECKED_CAST")
    private fun category(
        title: String,
        vararg entries: Any,
    ): WhitelistCategory =
        WhitelistCategory(
            title = title,
            entries = entries.map {
                // Any argument that is neither a Pair nor a String fails the cast to String with a
                // ClassCastException.
                when (it) {
                    is Pair<*, *> -> item(it as Pair<String, String>)
                    else -> item(it as String)
                }
            }
        )

    private fun item(name: String, domain: String? = null): WhitelistEntry =
        WhitelistEntry(name = name, domain = domain)

    private fun item(pair: Pair<String, String>): WhitelistEntry =
        item(name = pair.first, domain = pair.second)

    /**
     * A call with a single String resolves to this overload rather than the defaulted
     * two-parameter one, because Kotlin prefers a candidate that needs no default arguments.
     */
    private fun item(name: String): WhitelistEntry =
        item(name = name, domain = null)

    /**
     * For example, " Yandex.RU " becomes "yandex.ru". A domain that is null or blank after
     * trimming falls back to the normalized name.
     */
    private fun WhitelistEntry.deduplicationKey(): String {
        val normalizedDomain = domain
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf(String::isNotEmpty)

        return normalizedDomain ?: normalizeName(name)
    }

    /**
     * Runs of punctuation, symbols and whitespace are removed after lowercasing, so "Mail.ru"
     * becomes "mailru" and "Тензор / СБИС" becomes "тензорсбис".
     */
    private fun normalizeName(name: String): String =
        name
            .lowercase(Locale.ROOT)
            .replace(Regex("[\\p{P}\\p{S}\\s]+"), "")
}
