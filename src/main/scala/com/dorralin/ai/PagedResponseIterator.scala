/*
 * Walks a paged JSON listing one element at a time, turning each entry of its "data" array into an
 * A through the implicit constructor. The parsed page, its remaining items and its previous/next
 * links are shared mutable state. When a page runs out, next() fetches the "next" URL and replaces
 * all three.
 */
package com.dorralin.ai

import scala.collection.mutable

class PagedResponseIterator[A](client: RestClient, jsonString: String)(implicit
                                                                       constructor: ujson.Value => A)
  extends Iterator[A] {

  private var _jsonObj = ujson.read(jsonString)
  /**
   * These fields must stay after _jsonObj, because _currentList and _links read it and total falls
   * back to _currentList.
   */
  private var _currentList = getCurrentPageList
  private var _links = getLinks
  val total: Int = getTotal

  override def size: Int = total

  def getCurrentPageList: Seq[A] = _jsonObj("data").arr.map(el => constructor(el)).toList

  private def getLinks: Links = {
    val links = _jsonObj.obj.get("links") match {
      // A missing "links" object counts as both links null, so iteration ends after this page.
      case None => ujson.Obj(mutable.LinkedHashMap[String, ujson.Value]("next" -> ujson.Null, "previous" -> ujson.Null))
      case Some(links) => links
    }

    Links(getLink(links("previous")), getLink(links("next")))
  }

  private def getLink(value: ujson.Value): Option[String] = {
    if (!value.isNull) Some(value.str) else None
  }

  /**
   * Uses "total" when present, otherwise this page's item count, e.g. 3 items and no "total" gives
   * 3.
   */
  private def getTotal: Int = _jsonObj.obj.get("total") match {
    case None => _currentList.length
    case Some(value) => value.num.toInt
  }

  override def hasNext: Boolean = _currentList.nonEmpty || _links.next.nonEmpty

  override def next(): A = {
    _currentList.nonEmpty match {
      case true => popCurrentList()
      case false => {
        val url = _links.next.get
        val response = client.getWithoutEndpoint(url, Map())
        _jsonObj = ujson.read(response)
        _currentList = getCurrentPageList
        _links = getLinks
        popCurrentList()
      }
    }
  }

  private def popCurrentList(): A = {
    val head :: tail = _currentList
    _currentList = tail
    head
  }

  /**
   * @return a new PagedResponseIterator for the next page of results. None if there is no next page.
   */
  def getNextPage: Option[PagedResponseIterator[A]] = getNewPage(_links.next)

  /**
   * @return a new PagedResponseIterator for the previous page of results. None if there is no previous page.
   */
  def getPreviousPage: Option[PagedResponseIterator[A]] = getNewPage(_links.previous)

  private def getNewPage(maybeUrl: Option[String]): Option[PagedResponseIterator[A]] = {
    maybeUrl match {
      case None => None
      case Some(url) => {
        val response = client.getWithoutEndpoint(url, Map())
        // Builds a separate iterator and leaves this one's position unchanged.
        Some(new PagedResponseIterator[A](client, response))
      }
    }
  }
}
